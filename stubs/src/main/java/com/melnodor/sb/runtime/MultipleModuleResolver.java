/*
 * Stand-in for the engine's resolver that asks several resolvers in turn.
 */
package com.melnodor.sb.runtime;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.melnodor.sb.StreamBaseException;

public class MultipleModuleResolver implements ModuleResolver {
    private final List<ModuleResolver> resolvers = new ArrayList<>();

    public MultipleModuleResolver(ModuleResolver first, ModuleResolver[] more) {
        resolvers.add(first);
        resolvers.addAll(Arrays.asList(more));
    }

    void append(ModuleResolver resolver) {
        resolvers.add(resolver);
    }

    @Override
    public File findModuleFile(String name) throws StreamBaseException {
        List<String> reasons = new ArrayList<>();
        for (ModuleResolver r : resolvers) {
            try {
                return r.findModuleFile(name);
            } catch (ModuleNotFoundException e) {
                reasons.add(e.getMessage());
            }
        }
        throw new ModuleNotFoundException(String.join("; ", reasons));
    }
}
