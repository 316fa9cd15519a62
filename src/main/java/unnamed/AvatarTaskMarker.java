package unnamed;

/** Marker type for the package-visible task constructors. */
class AvatarTaskMarker {}
