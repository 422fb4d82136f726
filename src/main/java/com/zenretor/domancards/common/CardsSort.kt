/*
 * Defines three enum constants, DEFAULT, ALPHABET and RANDOM, each carrying a mutable string id.
 */
package com.zenretor.domancards.common

enum class CardsSort(var id: String) {
    DEFAULT("default"),
    ALPHABET("alphabet"),
    RANDOM("random")
}
