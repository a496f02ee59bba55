/*
 * Copies one user's dashboard state to another user who has no personalizations yet. run loads
 * both users' permissions, grouped by resource type and then resource id, and walks the source
 * user's permissions. Elements the source owns are cloned into two ElementCache instances keyed by
 * the original id. Elements the source can only access, and wildcard grants, are granted to the
 * destination directly. The clones are then stored in the order queries, cards, pages, linkages,
 * with page card ids and linkage page and card ids rewritten to the new ids, and finally the
 * source's personalizations are cloned with their override ids remapped the same way.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.MissingJobParameterException;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.model.Page;
import com.melnodor.liveview.server.core.dashboard.model.PageSpecificLinkage;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.Personalizations;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.LVWebRuntimeAttributeHelper;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * The source and destination are fixed at construction; unlike the other jobs here, no field
 * carries a job-parameter annotation.
 */
public class CopyPrincipalJob extends BaseLVWebJob {
    
    private String sourceUser, destinationUser;
    
    public CopyPrincipalJob(String sourceUser, String destinationUser) {
        this.sourceUser = sourceUser;
        this.destinationUser = destinationUser;
    }

    @Override
    protected JobOutput run(Subject subject) throws JobException, MissingJobParameterException, UnauthorizedException {
        // This task wraps the whole copy: success ends in done on it, and every exception ends in
        // errored in the catch at the bottom.
        JobProgressMonitor.Task mainTask = progressMonitor.beginTask(String.format("Copying %s to %s", sourceUser, destinationUser), Integer.MIN_VALUE);
        try {
            // copying is not allowed when the destination user already has personalizations
            Personalizations destinationPersonalization = getPersonalizations(subject, destinationUser);
            // A non-null result means the destination already owns a Personalizations element; the
            // JobException thrown here goes through the catch below unchanged, before anything has
            // been written.
            if (destinationPersonalization != null) {
                throw new JobException(String.format("%1$s has personalization, reset %1$s before copying...", destinationUser));
            }

            // A subject acting as the source user, used only for the isOwnedBy checks; every load
            // and write still uses the caller's subject.
            Subject sourceUserSubject = getSimulatedSubject(sourceUser);
            
            // Both caches are keyed by the element's original id: originals holds the source's
            // elements tagged with their permission value, and replacements holds the clones that
            // the private create later swaps for the stored copies.
            ElementCache originals = new ElementCache();
            ElementCache replacements = new ElementCache();
            
            Map<ResourceType, Map<Long,Permission>> sourcePermissions = getPermissions(subject, sourceUser);
            Map<ResourceType, Map<Long,Permission>> destinationPermissions = getPermissions(subject, destinationUser);
            Permission sourcePermission, destinationPermission;
            BaseModel element;
            for (Map.Entry<ResourceType, Map<Long, Permission>> entry: sourcePermissions.entrySet()) {
                ResourceType sourceType = entry.getKey();
                for (Permission _sourcePermission: entry.getValue().values()) {
                    sourcePermission = _sourcePermission;
                    // Skip resource specific dashboard and personalizations permissions allowed by Permissions.ANY
                    if (sourceType.compareTo(ResourceType.DASHBOARD) == 0 && Permissions.ANY.isAllowed(sourcePermission.getValue()) && sourcePermission.getResourceId().longValue() != -1L
                            || 
                            sourceType.compareTo(ResourceType.PERSONALIZATIONS) == 0 && Permissions.ANY.isAllowed(sourcePermission.getValue()) && sourcePermission.getResourceId().longValue() != -1L) {
                        
                        continue;
                    }
                    // This is reset on each pass so that a permission on resource type ANY, which
                    // is never loaded, never sees the previous iteration's element.
                    element = null;                    
                    if (sourceType.compareTo(ResourceType.ANY) != 0) {
                        // loadById may give null when the permitted element no longer exists; such
                        // a permission is then copied only if it carries the wildcard resource id.
                        element = metaDataService.loadById(subject, sourceType, sourcePermission.getResourceId().longValue());
                    }                
                    // Creating an empty per-type map here means the get(sourceType) on the grant
                    // path below never returns null.
                    if (!destinationPermissions.containsKey(sourceType)) {
                        destinationPermissions.put(sourceType, new HashMap<Long, Permission>());
                    }
                    if (element != null && metaDataService.isOwnedBy(sourceUserSubject, sourceType, element)) {
                        // The source user owns the element, so it is copied for the destination user
                        BaseModel clone = ModelCloner.clone(element);
                        // Clearing the id makes the later create store the clone as a new element
                        // rather than as the source's one.
                        clone.setId(null);
                        // The source's permission value is stashed on the original as a string
                        // attribute; the private create parses it back so that the copy gets the
                        // same value.
                        LVWebRuntimeAttributeHelper.add(element, "permissions", sourcePermission.getValue().toString());
                        originals.addElement(sourceType, element);
                        // Keying the clone by the original id lets create pair it with its
                        // original, and lets the remapping below look up new ids by old ones.
                        replacements.addElement(sourceType, element.getId(), clone);
                    }                    
                    else if (sourcePermission.getResourceId() == Permission.ANY_RESOURCE_ID || element != null) {
                        // This branch covers elements that exist but are not owned by the source,
                        // plus wildcard grants; a non-wildcard permission whose element is missing
                        // gets nothing.
                        destinationPermission = destinationPermissions.get(sourceType).get(sourcePermission.getResourceId());
                        if (destinationPermission != null) {
                            //Permission to an element for destination user already exists
                            destinationPermission.setValue(sourcePermission.getValue());
                            // On an update the author is overwritten too, so the grant ends up
                            // with the destination user as both principal and author, like a newly
                            // created one.
                            destinationPermission.setAuthor(destinationUser);
                            // save returns the stored permission, and that returned object is what
                            // the progress message prints.
                            destinationPermission = metaDataService.save(subject, ResourceType.PERMISSION, destinationPermission);
                            mainTask.worked("Updated " + destinationPermission + "...", Integer.MIN_VALUE);
                        }
                        else {
                            //Permission to an element for destination user doesn't exist, so create it
                            destinationPermission = new Permission();
                            destinationPermission.setAuthor(destinationUser);
                            destinationPermission.setPrincipal(destinationUser);
                            destinationPermission.setResourceType(sourceType);
                            destinationPermission.setResourceId(sourcePermission.getResourceId());
                            destinationPermission.setValue(sourcePermission.getValue());
                            // create returns the stored permission, which replaces the local
                            // object for the progress message.
                            destinationPermission = metaDataService.create(subject, ResourceType.PERMISSION, destinationPermission);
                            mainTask.worked("Created " + destinationPermission + "...", Integer.MIN_VALUE);
                        }
                    }
                }
            }

            // handle queries first
            create(subject, destinationUser, ResourceType.QUERY,
                    originals.getElementsById(ResourceType.QUERY),
                    replacements.getElementsById(ResourceType.QUERY));

            // handle cards second as pages refer to cards
            create(subject, destinationUser, ResourceType.CARD,
                    originals.getElementsById(ResourceType.CARD),
                    replacements.getElementsById(ResourceType.CARD));

            // handle pages third as linkages refer to pages
            Map<Long, BaseModel> cardByOriginalElementId =
                replacements.getElementsById(ResourceType.CARD);
                // cardByOriginalElementId is the replacements cache's own map, and the CARD create
                // above replaced its values with the stored cards, so get(cardId).getId() gives
                // the new id. For example, a page listing cards 5 and 9, where only 5 was cloned
                // and stored as 42, becomes 42 and 9.
                for (BaseModel _page: replacements.getElementsById(ResourceType.PAGE).values()) {
                    Page page = (Page) _page;
                    List<Long> cardIds = new ArrayList<>(page.getCardIds().size());
                    for (Long cardId: page.getCardIds()) {
                        if (cardByOriginalElementId.containsKey(cardId)) {
                            cardIds.add(cardByOriginalElementId.get(cardId).getId());
                        } else {
                            // Cards the source did not own were never cloned, so the copy keeps
                            // pointing at the existing card.
                            cardIds.add(cardId);
                        }

                    }
                    // The page clones are rewritten before their own create, so the stored pages
                    // already refer to the copied cards.
                    page.setCardIds(cardIds);
                }
                create(subject, destinationUser, ResourceType.PAGE,
                        originals.getElementsById(ResourceType.PAGE),
                        replacements.getElementsById(ResourceType.PAGE));

            // handle linkages last as they refer to cards and pages
            Map<Long, BaseModel> pageByOriginalElementId =
                replacements.getElementsById(ResourceType.PAGE);
                // Linkages get the same remap using the stored pages and cards; any page or card
                // id not found among the copies is left unchanged.
                for (BaseModel _linkage: replacements.getElementsById(ResourceType.LINKAGE).values()) {
                    PageSpecificLinkage linkage = (PageSpecificLinkage) _linkage;
                    if (pageByOriginalElementId.containsKey(linkage.getPageId())) {
                        linkage.setPageId(pageByOriginalElementId.get(linkage.getPageId()).getId());
                    }
                    if (cardByOriginalElementId.containsKey(linkage.getTargetCardId())) {
                        linkage.setTargetCardId(cardByOriginalElementId.get(linkage.getTargetCardId()).getId());
                    }
                    if (cardByOriginalElementId.containsKey(linkage.getSourceCardId())) {
                        linkage.setSourceCardId(cardByOriginalElementId.get(linkage.getSourceCardId()).getId());
                    }
                }
                create(subject, destinationUser, ResourceType.LINKAGE,
                        originals.getElementsById(ResourceType.LINKAGE),
                        replacements.getElementsById(ResourceType.LINKAGE));
                
                // This is the first personalizations element the source owns, or null when it owns
                // none.
                Personalizations sourcePersonalizations = getPersonalizations(subject, sourceUser);
                // Copy personalization if exist
                if(sourcePersonalizations != null){
                    destinationPersonalization = ModelCloner.clone(sourcePersonalizations);
                    // With the id cleared, the clone is stored as a new element for the
                    // destination instead of overwriting the source's one.
                    destinationPersonalization.setId(null);
                    // update the overrides
                    for(Map.Entry<ResourceType, Map<Long, Long>> entry2 : destinationPersonalization.getOverrides().entrySet()) {
                        for(Map.Entry<Long, Long> entry3 : entry2.getValue().entrySet()) {
                            // Only the override value is looked up among the clones. An override
                            // pointing at an element the source owned is redirected to its copy
                            // (value 17 cloned and stored as 58 becomes 58), while the key, the
                            // element being overridden, stays as is.
                            BaseModel replacementElement = replacements.getElement(entry2.getKey(), entry3.getValue());
                            if(replacementElement != null) {
                                entry3.setValue(replacementElement.getId());
                                // Building this message loads the overridden element by its key,
                                // which is one extra load for each remapped override.
                                mainTask.worked("Setting " + replacementElement + " as override for " 
                                        + metaDataService.loadById(subject, entry2.getKey(), entry3.getKey().longValue()), Integer.MIN_VALUE);
                            }
                        }
                    }
                    // Unlike the other copies, this one is stored with a fixed permission value
                    // rather than one taken from the source.
                    destinationPersonalization = create(mainTask, subject, destinationUser, destinationUser, ResourceType.PERSONALIZATIONS, destinationPersonalization, Permissions.ANY.allow(0));
                }                
                // This runs only after all copies and grants for the destination exist.
                consolidateOwnedDashboards(subject, destinationUser);
                mainTask.done(null);
        } catch (Exception e) {
            String msg = String.format("could not copy %s to %s", sourceUser, destinationUser);
            // Every exception is reported on the task, including the one for an existing
            // destination personalization; nothing created before the failure is removed here.
            mainTask.errored(msg, e);
            // JobExceptions are rethrown as they are, and anything else is wrapped with the same
            // message.
            if (e instanceof JobException) {
                throw (JobException) e;
            }
            throw new JobException(msg, e);
        }
        
        // No output is returned on success.
        return null;
    }
        
    /**
     * Stores each clone of one resource type for principal, writing the stored model back into the
     * replacement map so that later remapping sees the new ids. It returns at once, without
     * opening a child task, when either map is empty.
     */
    private void create(Subject subject, String principal,
            ResourceType expectedType,
            Map<Long, BaseModel> originalElementsByOriginalElementId,
            Map<Long, BaseModel> replacementElementsByOriginalElementId)
            throws UnauthorizedException, MetaDataException {
        
        if (originalElementsByOriginalElementId.isEmpty() || replacementElementsByOriginalElementId.isEmpty()) {
            return;//Nothing to create
        }
        
        JobProgressMonitor.Task _mainTask = progressMonitor.beginChildTask("Copying " + expectedType.toString().toLowerCase() + "(s)", Integer.MIN_VALUE);
        JobProgressMonitor.Task mainTask = _mainTask;
        try {
            BaseModel replacementModel, originalElement;
            int permissions;
            for (Map.Entry<Long, BaseModel> entry: replacementElementsByOriginalElementId.entrySet()) {
                // Both maps were filled with the same keys in run, so an original exists for each
                // clone.
                originalElement = originalElementsByOriginalElementId.get(entry.getKey());
                mainTask.worked("Creating a copy of " + originalElement + "...", Integer.MIN_VALUE);
                // This reads back the permission value run stashed as a string on the original
                // element.
                permissions = Integer.parseInt(LVWebRuntimeAttributeHelper.get(originalElement, "permissions"));
                replacementModel = create(mainTask, subject, principal, principal, expectedType, entry.getValue(), permissions);
                // entry.setValue writes into the cache's HashMap, replacing the clone with the
                // stored model under the same original id.
                entry.setValue(replacementModel);
            }
            mainTask.done(null);
        } catch (Exception e) {
            // The child task is marked errored with no message, and the exception is rethrown
            // unchanged so that run's catch reports it.
            mainTask.errored(null, null);
            throw e;
        }
    }
    
    /**
     * Loads every permission whose principal matches and groups them by resource type, then by
     * resource id; a later permission with the same type and id replaces an earlier one. The
     * result is a fresh HashMap that run extends for the destination. An IOException from the
     * iterator is wrapped in MetaDataException.
     */
    private Map<ResourceType, Map<Long, Permission>> getPermissions(Subject subject, String principal) throws MetaDataException {
        SearchQuery searchQuery = new SearchQuery();
        Map<ResourceType, Map<Long,Permission>> hashedPermissions; 
        searchQuery.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
        //Load all permissions of the principal, grouped by resource type and resource id
        try (CloseableIterator<Permission> permissions = metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)) {
            hashedPermissions = new HashMap<>();
            Permission permission;
            Map<Long, Permission> map;
            while (permissions.hasNext()) {
                permission = permissions.next();
                map = hashedPermissions.get(permission.getResourceType());
                if (map == null) {
                    map = new HashMap<>();
                    hashedPermissions.put(permission.getResourceType(), map);
                }
                map.put(permission.getResourceId(), permission);
            }
            return hashedPermissions;            
        } catch (IOException x) {
            throw new MetaDataException(x);
        }
    }

    /**
     * If the principal owns several personalizations elements, only the first one in the returned
     * list is used.
     */
    private Personalizations getPersonalizations(Subject subject, String principal) throws MetaDataException {
        List<Personalizations> personalizations = getElementsOwnedBy(subject, principal, ResourceType.PERSONALIZATIONS);        
        if (personalizations.isEmpty()) {
            return null;
        } 
        return personalizations.get(0);        
    }
}
