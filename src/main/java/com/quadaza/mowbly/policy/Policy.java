/*
 * Every policy has a name and builds itself from a policy string, failing with
 * PolicyBuildException.
 */
package com.quadaza.mowbly.policy;

public interface Policy {

    String getName();

    void build(String policy) throws PolicyBuildException;
}
