// JSON where the runtime lacks it: parse through eval of checked text, stringify of plain values.
if (typeof JSON === "undefined") {
    window.JSON = {
        parse: function (text) {
            if (/^[\],:{}\s]*$/.test(String(text).replace(/\\["\\\/bfnrtu]/g, "@")
                    .replace(/"[^"\\\n\r]*"|true|false|null|-?\d+(?:\.\d*)?(?:[eE][+\-]?\d+)?/g, "]")
                    .replace(/(?:^|:|,)(?:\s*\[)+/g, ""))) {
                return eval("(" + text + ")");
            }
            throw new SyntaxError("JSON.parse");
        },
        stringify: function stringify(value) {
            if (value === null || typeof value === "number" || typeof value === "boolean") {
                return String(value);
            }
            if (typeof value === "string") {
                return '"' + value.replace(/[\\"]/g, "\\$&").replace(/\n/g, "\\n").replace(/\r/g, "\\r") + '"';
            }
            var parts = [], key;
            if (value instanceof Array) {
                for (key = 0; key < value.length; key++) {
                    parts.push(stringify(value[key]));
                }
                return "[" + parts.join(",") + "]";
            }
            for (key in value) {
                if (value.hasOwnProperty(key) && typeof value[key] !== "function" && value[key] !== undefined) {
                    parts.push(stringify(key) + ":" + stringify(value[key]));
                }
            }
            return "{" + parts.join(",") + "}";
        }
    };
}
