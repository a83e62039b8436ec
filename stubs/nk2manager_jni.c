/*
 * Stand-in for the game engine library nk2manager_jni, which is not part of this project: an
 * empty shared library, so that System.loadLibrary succeeds under Robolectric and the app's own
 * code runs up to the engine. It holds no native method; runCold and runCaptured then fail with
 * an UnsatisfiedLinkError, which the app shows as its status.
 */
