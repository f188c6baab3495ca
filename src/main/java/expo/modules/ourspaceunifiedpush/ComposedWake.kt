package expo.modules.ourspaceunifiedpush

/** The wake banner's title and body. */
data class ComposedWake(val title: String, val body: String)
