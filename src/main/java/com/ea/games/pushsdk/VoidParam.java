package com.ea.games.pushsdk;

/**
 * Result type of callbacks that carry no value.
 */
public class VoidParam {
}
