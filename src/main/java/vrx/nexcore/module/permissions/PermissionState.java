/*
 * Three states of a permission node: granted, denied, or left unset.
 */
package vrx.nexcore.module.permissions;

public enum PermissionState { ALLOW, DENY, NOT_SET }
