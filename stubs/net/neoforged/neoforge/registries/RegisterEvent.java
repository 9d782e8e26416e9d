// Stand-in for the loader's registry event (host stub, not the real NeoForge): posted once on the mod bus to fill
// the registries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
