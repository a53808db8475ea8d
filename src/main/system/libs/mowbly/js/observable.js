// Observable: on(event, handler) and fire(event, data) for any object.
function Observable(target) {
    var handlers = {};
    target.on = function (event, handler) {
        (handlers[event] = handlers[event] || []).push(handler);
        return target;
    };
    target.off = function (event, handler) {
        var list = handlers[event] || [];
        for (var i = list.length - 1; i >= 0; i--) {
            if (list[i] === handler) {
                list.splice(i, 1);
            }
        }
        return target;
    };
    target.fire = function (event, data) {
        var list = (handlers[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].call(target, data);
        }
        return target;
    };
    return target;
}
