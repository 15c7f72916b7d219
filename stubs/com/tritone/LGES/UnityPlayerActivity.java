/*
 * Stand-in for the game's own Unity activity, which the game's build provides: it adds nothing
 * to the engine's player activity.
 */
package com.tritone.LGES;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
}
