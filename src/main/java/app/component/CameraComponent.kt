package app.component

/** Marks a shared object that serves the camera side. */
interface CameraComponent
