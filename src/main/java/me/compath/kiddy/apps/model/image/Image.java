/*
 * Abstract base type with no members, extended by BitmapImage, ContentImage and ExternalImage.
 */
package me.compath.kiddy.apps.model.image;

public abstract class Image {
}
