/*
 * Groups the per-feature policies a pack carries, each behind its own getter, together with a
 * modification time and a JSON string form.
 */
package com.quadaza.mowbly.policy;

public interface PackPolicy extends Policy {

    long getModifiedOn();

    String toJsonString();

    DatabasePolicy getDatabasePolicy();

    FilesPolicy getFilesPolicy();

    HttpPolicy getHttpPolicy();

    PreferencesPolicy getPreferencesPolicy();

    CameraPolicy getCameraPolicy();

    ContactsPolicy getContactsPolicy();

    LocationPolicy getLocationPolicy();

    MessagePolicy getMessagePolicy();

    NetworkPolicy getNetworkPolicy();
}
