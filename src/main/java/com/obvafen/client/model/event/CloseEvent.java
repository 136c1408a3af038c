package com.obvafen.client.model.event;

/**
 * Base event for closing screens and fragments
 */
public class CloseEvent {
}
