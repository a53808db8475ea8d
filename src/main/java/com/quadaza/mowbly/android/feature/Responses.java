package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.feature.Response;

/**
 * The two answers most feature methods give: code 1 with a result, or code 0 with an error.
 */
final class Responses {

    private Responses() {
    }

    static Response ok(Object result) {
        Response response = new Response();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    static Response failed(String error) {
        Response response = new Response();
        response.setCode(0);
        response.setError(error);
        return response;
    }
}
