/*
 * Empty marker event; only its type is carried to subscribers.
 */
package com.dralavia.videodownloaderforinstagram.event;

public class DrawerOpenedEvent {
}
