/*
 * Fuzed-shell serializer fixed to the machine gun bullet state type, with nothing added.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;

public final class MachineGunBulletSerializer extends FuzedShellSerializer<MachineGunBulletState> {
}
