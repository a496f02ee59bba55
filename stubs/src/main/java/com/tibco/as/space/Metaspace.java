/*
 * Stand-in for a data grid metaspace, held in this process: members that connect under the same
 * metaspace name share its spaces; every space is READY. A metaspace holds, from when it is
 * first made, the spaces that the system property
 * as.metaspace.<metaspace name>.spaces gives, separated by ';', each as
 * Name(field type [key], ...), a type being a FieldType name in any case; the fields marked key
 * make its key (all the fields when none is), e.g.
 * -Das.metaspace.grid.spaces="AppLog(Index long key, Time datetime, Level string, Message string)"
 */
package com.tibco.as.space;

import com.tibco.as.space.listener.Listener;
import com.tibco.as.space.listener.SpaceDefListener;
import com.tibco.as.space.listener.SpaceStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Metaspace {
    private static final String DEFAULT_NAME = "ms";
    private static final Map<String, Metaspace> METASPACES = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    private Metaspace(String name) {
        this.name = name;
        Matcher space = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)").matcher(System.getProperty("as.metaspace." + name + ".spaces", ""));
        while (space.find()) {
            SpaceDef def = SpaceDef.create(space.group(1));
            List<String> key = new ArrayList<>();
            for (String field : space.group(2).trim().split("\\s*,\\s*")) {
                String[] words = field.split("\\s+");
                def.putFieldDef(FieldDef.create(words[0], FieldDef.FieldType.valueOf(words[1].toUpperCase(Locale.ROOT))));
                if (words.length > 2 && words[2].equalsIgnoreCase("key")) {
                    key.add(words[0]);
                }
            }
            if (!key.isEmpty()) {
                def.setKeyDef(KeyDef.create(key.toArray(new String[0])));
            }
            spaces.put(def.getName(), new Space(this, def));
        }
    }

    /** Joins the metaspace of that name (a default name when null), made on first use. */
    public static Metaspace connect(String name, MemberDef member) throws ASException {
        if (member == null || member.getMemberName() == null || member.getMemberName().isEmpty()) {
            throw new ASException("A member needs a member name to join metaspace " + name);
        }
        if (member.getAuthenticationCallback() != null) {
            member.getAuthenticationCallback().createUserCredential(new com.tibco.as.space.security.AuthenticationInfo());
        }
        return METASPACES.computeIfAbsent(name == null ? DEFAULT_NAME : name, Metaspace::new);
    }

    public String getName() { return name; }

    /** The member leaves; the spaces stay with the metaspace held in this process. */
    public void close() throws ASException {
    }

    /** The listener is told of the metaspace's spaces (all of them given when it was made). */
    public void listenSpaceDefs(SpaceDefListener listener) throws ASException {
        for (Space s : spaces.values()) {
            listener.onDefine(s.getSpaceDef());
        }
    }

    /** Tells the listener the space's state now (every space here stays READY). */
    public Listener listenSpaceState(String spaceName, SpaceStateListener listener) throws ASException {
        listener.onStateChange(spaceName, space(spaceName).getSpaceState());
        return listener;
    }

    public Space getSpace(String spaceName, Member.DistributionRole role) throws ASException {
        return space(spaceName);
    }

    private Space space(String spaceName) throws ASException {
        Space s = spaces.get(spaceName);
        if (s == null) {
            throw new ASException("No space " + spaceName + " in metaspace " + name);
        }
        return s;
    }
}
