package com.pelvazo.android.face_api

import faceserver.FaceApiServer

/** The face API server stand-in that a test class shares; the app reaches it through face_api.base_url. */
fun startServer(): FaceApiServer =
    FaceApiServer().also { System.setProperty("face_api.base_url", it.baseUrl) }
