/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package org.welnetra.services.metatype;

import org.osgi.service.metatype.ObjectClassDefinition;

/** An object class definition with nested definitions and modifiers. */
public interface ObjectClassDefinitionEx extends ObjectClassDefinition {
	ObjectClassDefinition[] getObjectClassDefinitions();

	String[] getModifierKeys();

	Object getModifier(String key);
}
