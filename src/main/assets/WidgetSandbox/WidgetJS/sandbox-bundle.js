// Placeholder for the widget engine's sandbox bundle, which this repository does not hold.
