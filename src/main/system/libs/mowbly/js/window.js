// The global object under the name "window", also where there is no browser (background tasks).
var window = window || this;
