/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package org.welnetra.services.metatype;

import java.util.Dictionary;

import org.osgi.service.metatype.AttributeDefinition;

/** An attribute definition with properties, modifiers and typed name/value defaults. */
public interface AttributeDefinitionEx extends AttributeDefinition {
	Dictionary getProperties();

	String[] getModifierKeys();

	Object getModifier(String key);

	int getType(String name);
}
