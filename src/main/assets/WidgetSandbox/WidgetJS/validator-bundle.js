// Placeholder for the widget engine's validator bundle, which this repository does not hold.
