/*
 * Declares the metadata operations the dashboard server runs for a Shiro subject, each scoped by a
 * ResourceType: create, import, load by id or query (full elements or shells), save, delete, reset
 * to the original element, ownership check and search. start and stop bracket the service's use.
 * Queries and bulk loads return a CloseableIterator; the callers in this code close it with
 * try-with-resources.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchException;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.search.SearchQueryParseException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * Every data operation takes the acting Subject first, so an implementation can apply identity and
 * permission checks per call. UnauthorizedException is declared only on create, the by-id loads,
 * save, reset and loadOriginalById.
 */
public interface MetaDataService {
    
    /**
     * PrincipalCreatingMetaDataServiceImpl calls this on a new instance before handing it to a
     * job, and its own start runs the inherited one first.
     */
    void start() throws MetaDataException;
    
    <T extends BaseModel> T create(Subject user, ResourceType type, T element) throws MetaDataException, UnauthorizedException;

    <T extends BaseModel> T importMetaData(Subject user, ResourceType type, T element) throws MetaDataException;

    <T extends BaseModel> CloseableIterator<T> loadAll(Subject user, ResourceType type) throws MetaDataException;

    <T extends BaseModel> T loadById(Subject user, ResourceType type, long id) throws MetaDataException, UnauthorizedException;
    
    <T extends BaseModel> T loadShellById(Subject user, ResourceType type, long id) throws MetaDataException, UnauthorizedException;

    <T extends BaseModel> CloseableIterator<T> load(Subject user, ResourceType type, SearchQuery query) throws MetaDataException;
    
    <T extends BaseModel> CloseableIterator<T> loadShells(Subject user, ResourceType type, SearchQuery query) throws MetaDataException;

    <T extends BaseModel> T save(Subject user, ResourceType type, T element) throws MetaDataException, ElementNotFoundException, UnauthorizedException, StaleElementException;

    /**
     * Overload without related elements. The four-argument delete also receives children and
     * dependencies grouped by ResourceType.
     */
    void delete(Subject user, ResourceType type, long id) throws MetaDataException, ElementNotFoundException;

    /**
     * Deletes an element and its children/dependencies (if specified)
     * 
     * @param user
     * @param type
     * @param id
     * @param related
     * @throws MetaDataException
     * @throws ElementNotFoundException
     */
    void delete(Subject user, ResourceType type, long id, Map<ResourceType, BaseModel[]> related) throws MetaDataException, ElementNotFoundException;
    
    /**
     * Resets the element to its original state.
     * 
     * @param user
     * @param type
     * @param id
     * @throws MetaDataException
     * @throws ElementNotFoundException 
     * @throws UnauthorizedException 
     */
    <T extends BaseModel> T reset(Subject user, ResourceType type, long id) throws MetaDataException, ElementNotFoundException, UnauthorizedException;
    
    /**
     * Returns the original element of the given element.
     * 
     * @param user
     * @param type
     * @param id
     * @throws MetaDataException
     * @throws ElementNotFoundException 
     * @throws UnauthorizedException 
     */
    <T extends BaseModel> T loadOriginalById(Subject user, ResourceType type, long id) throws MetaDataException, ElementNotFoundException, UnauthorizedException;
    
    <T extends BaseModel> boolean isOwnedBy(Subject subject, ResourceType type, T element);

    
    //Advanced Queries
    <T extends BaseModel> CloseableIterator<T> search(Subject user, ResourceType type, String querySpec, SearchCondition condition) throws SearchQueryParseException, SearchException;
    

    /**
     * The callers in this code invoke it from a finally block, so it may run even after start or
     * the work in between threw.
     */
    void stop() throws MetaDataException;



}
