/*
 * Names the head poses: LOGIN, then straight and four turned directions.
 */
package com.pelvazo.android.face_api.camera

enum class FacePose {
    LOGIN,
    STRAIGHT, LEFT, RIGHT, UP, DOWN
}
