package com.pelvazo.android.face_api

import faceserver.FaceApiServer

/**
 * The face API server stand-in that the tests share, started on first use, which a test class does
 * before the app starts; the app reaches it through face_api.base_url.
 */
val server: FaceApiServer by lazy { FaceApiServer().also { System.setProperty("face_api.base_url", it.baseUrl) } }
