/*
 * Empty final class: it declares no fields or methods and holds no state.
 */
package com.dj.dalinda.tiktok.original.mix;

public final class ReservedPlaceholder {
}
