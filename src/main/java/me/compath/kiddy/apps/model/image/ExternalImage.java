/*
 * Concrete Image subtype, package-private, declaring no members of its own.
 */
package me.compath.kiddy.apps.model.image;

class ExternalImage extends Image {
}
