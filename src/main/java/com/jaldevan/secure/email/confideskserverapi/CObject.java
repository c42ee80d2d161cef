package com.jaldevan.secure.email.confideskserverapi;

import java.io.Serializable;

/**
 * Every object the server API hands on; it travels in intents, so it is Serializable.
 */
public interface CObject extends Serializable {
}
