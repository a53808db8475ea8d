// In a background task there is no page: results that a page would show are only logged.
var Background = {
    log: function (tag, message) {
        if (typeof __mowbly__ !== "undefined") {
            __mowbly__.invoke("log", "log", [tag, String(message), 20000]);
        }
    }
};
