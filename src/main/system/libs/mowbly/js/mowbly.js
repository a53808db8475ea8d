// __mowbly__: the page's side of the framework. Features are called through the native binder
// (FeatureBinder); replies to async calls come back through __CallbackClient.onreceive, and the
// app's events through the _on... functions, each fired to the handlers given with on(event, fn).
var __mowbly__ = (function (global) {
    var callbacks = {};
    var nextCallbackId = 0;
    var m = Observable({
        context: {},
        Shell: {PushNotificationManager: {}},
        Network: {}
    });

    function parse(value) {
        return typeof value === "string" ? JSON.parse(value) : value;
    }

    m.invoke = function (feature, method, args, callback) {
        var callbackId = null;
        if (callback) {
            callbackId = "cb" + (++nextCallbackId);
            callbacks[callbackId] = callback;
        }
        var reply = global.FeatureBinder.invoke(feature, String(m.context.pageName || ""), method,
                JSON.stringify(args || []), callbackId);
        return reply === null || reply === undefined ? null : JSON.parse(String(reply));
    };

    m.__CallbackClient = {
        onreceive: function (callbackId, response, done) {
            var callback = callbacks[callbackId];
            if (callback) {
                delete callbacks[callbackId];
                callback.call(m, parse(response));
            }
        }
    };

    m._onPageLoad = function (context) {
        m.context = parse(context);
        m.fire("load", m.context);
    };
    m._pageOpened = function (context) {
        m.context = parse(context);
        m.fire("open", m.context);
    };
    m._onPageInView = function () { m.fire("inview"); };
    m._onPagePreload = function (page) { m.fire("preload", page); };
    m._onOpenFromNotification = function () { m.fire("openfromnotification"); };
    m._onPreferencesUpdate = function (preferences) { m.fire("preferences", parse(preferences)); };
    m._onBackgroundJSTaskStatusChange = function (name, status) { m.fire("taskstatus", {name: name, status: status}); };
    m._onBackgroundJSTaskProgressChange = function (name, value) { m.fire("taskprogress", {name: name, value: value}); };
    m._onLocationChange = function (location) { m.fire("location", location); };
    m._onLocationError = function (error) { m.fire("locationerror", error); };
    m._onPackEvent = function (event) { m.fire("pack", event); };
    m.Network.onNetworkSpeedchange = function (speed) { m.fire("networkspeed", speed); };
    m.Shell.PushNotificationManager.onNotificationReceived = function (message) { m.fire("notification", message); };
    return m;
})(this);
