/*
 * Four screen orientations, each tied to a rotation angle in degrees.
 */
package br.com.pelrivo.model.general

enum class Orientation(val value: Float) {
    UPSTANDING(0.0f),
    RIGHT(90.0f),
    UPSIDE_DOWN(180.0f),
    LEFT(270.0f);

    companion object {
        /**
         * Only an exact float match is accepted. Any other angle, such as 45f or -90f, falls back
         * to UPSTANDING.
         */
        fun from(value: Float): Orientation {
            for (orientation in values()) {
                if (orientation.value == value) return orientation
            }
            return UPSTANDING
        }
    }
}
