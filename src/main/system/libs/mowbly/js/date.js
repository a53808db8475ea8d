// Dates as the framework sends them: milliseconds since the epoch.
Date.fromTimestamp = function (millis) {
    return new Date(Number(millis));
};
