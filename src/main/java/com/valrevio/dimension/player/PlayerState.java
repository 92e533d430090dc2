/*
 * Player states; the native state map yields only NONE, READY, PAUSED, PLAYING and BUFFERING.
 */
package com.valrevio.dimension.player;

public enum PlayerState {
  NONE, IDLE, READY, PAUSED, PLAYING, BUFFERING, MAX
 }
