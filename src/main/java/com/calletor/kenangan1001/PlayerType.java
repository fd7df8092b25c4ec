/*
 * Names one player type, STREAM, its only constant.
 */
package com.calletor.kenangan1001;

public enum PlayerType {
	STREAM
}
