package com.melnodor.liveview.server.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.PersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for importing/exporting data data for metadata resources managed by the
 * server.
 */
public class MetadataHelper {

	/** A map from exportable name to the resource and responsible class */
	private Map<String, Map<ResourceType, PersistentStoreFactory>> exportableName_ResourceType;

	/**
	 * One shared mapper with indented output; every method that uses it is synchronized.
	 */
	private ObjectMapper mapper;
	private static final Logger LOG = LoggerFactory.getLogger(MetadataHelper.class);

	private static final String CONST_LVWEB = "lvweb";

	/**
	 * default helper
	 */
	public MetadataHelper() {
		this.exportableName_ResourceType = new HashMap<String, Map<ResourceType, PersistentStoreFactory>>();
		this.mapper = new ObjectMapper();
		this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
	}

	/**
	 * Method to export available data for the requested resources
	 *
	 * @param resourceTypes
	 * @throws LiveViewException
	 */
	public synchronized String exportData(Set<String> resourceTypes) throws LiveViewException {
		Map<String, JsonNode> results = new HashMap<String, JsonNode>();
		// Copied so the lvweb expansion and the removals during validation never touch the
		// caller's set.
		Set<String> requestedResources = new HashSet<String>(resourceTypes);

		// This path skips validation and the lvweb expansion, so alert and workspace are exported
		// too. With nothing registered, the result is an empty JSON object.
		if (requestedResources.size() == 0) {
			// no resources specified for exporting, so try to export everything that is known to the server
			requestedResources.addAll(exportableName_ResourceType.keySet());
		} else {
			this.replaceLVWebResources(requestedResources);
			// specific resources mentioned to be exported, let us see if we know all of them and can handle
			this.validateOurCapabilityAgainstRequestedResources(requestedResources);
		}
		Map<PersistentStoreFactory, Set<ResourceType>> thingsToBeExported = getTheFactoryAndResourceMappingForExport(
				requestedResources);

		// now just go by the factories; they will take care of their things
		Iterator<Map.Entry<PersistentStoreFactory, Set<ResourceType>>> entries = thingsToBeExported.entrySet()
				.iterator();

		while (entries.hasNext()) {
			Map.Entry<PersistentStoreFactory, Set<ResourceType>> entry = entries.next();
			entry.getKey().exportMetaData(entry.getValue()).entrySet().stream()
				.forEach(exported -> {
					// Keyed by exportable name, so a later factory returning the same name
					// replaces the earlier entry.
					JsonNode node = results.put(exported.getKey().getExportableName(), exported.getValue());
				});
		}

		return standardJson(results);
	}

	/**
	 * Method to import the data to the resources to main metadata store
	 *
	 * @param resourceTypes
	 * @param dataPolicyName
	 * @param jsonData
	 * @throws LiveViewException
	 */
	public synchronized String ImportData(Set<String> resourceTypes, String dataPolicyName, String jsonData)
			throws LiveViewException {
		// this is the single map that will house all the things that the
		// importers will consume from
		JsonNode allData = null;

		// make sure there are some data to try to import
		if ((jsonData == null) || jsonData.trim().isEmpty()) {
			throw LiveViewExceptionType.EMPTY_JSON_DATA.error();
		}

		try {
			// The whole payload is parsed once. Its top-level field names are taken as exportable
			// names.
			allData = mapper.readTree(jsonData);
		} catch (IOException e) {
			throw LiveViewExceptionType.JSON_DATA_IMPORT_ERROR.error(e, e.getMessage());
		}

		// we need to know the import policy for processing the import requests
		ServerUtilityDataProvider.DATA_POLICY dataPolicyToBeUsed = ServerUtilityDataProvider.DATA_POLICY
				.getPolicyFromValue(dataPolicyName);
		// find out which resources we are supposed to import
		Set<String> requestedResources = new HashSet<String>();

		// A null set is handled like an empty one.
		if (resourceTypes != null) {
			requestedResources.addAll(resourceTypes);
			this.replaceLVWebResources(requestedResources);
		}

		// Still empty after lvweb expansion, so every top-level field in the payload is requested.
		// Any field that is not a registered name then fails validation.
		if (requestedResources.size() == 0) {
			// not specific resources mentioned; just get everything
			Iterator<String> topLevelFields = allData.fieldNames();

			while (topLevelFields.hasNext()) {
				requestedResources.add(topLevelFields.next());
			}

			// make this as a log so that the user can see that in the logs
			LOG.info(String.format(
					"No resources mentioned in the import request, so trying to import all the available data for resources: '%s'",
					requestedResources));
		}

		// now that we have the requested resources, let's see if we can actually handle what's asked for
		validateOurCapabilityAgainstRequestedResources(requestedResources);

		// and now digest all the things that are desired for importing
		Map<PersistentStoreFactory, Map<ResourceType, JsonNode>> thingsToBeImported = getTheFactoryAndResourceMappingForImport(
				requestedResources, allData);
		// now just go by the factories; they will take care of their things
		Iterator<Map.Entry<PersistentStoreFactory, Map<ResourceType, JsonNode>>> entries = thingsToBeImported.entrySet()
				.iterator();
		// Keyed by resource type here; converted to exportable names before returning.
		Map<ResourceType, DataStatus> resourceDataStatus = new HashMap<ResourceType, DataStatus>();

		// Every name is validated and every JSON node is found before the first factory imports
		// anything.
		while (entries.hasNext()) {
			Map.Entry<PersistentStoreFactory, Map<ResourceType, JsonNode>> entry = entries.next();
			// ask the factories to import the data for their things
			resourceDataStatus.putAll(entry.getKey().importMetaData(entry.getValue(), dataPolicyToBeUsed));
		}

		LOG.debug(String.format("Data import report: %s", resourceDataStatus));

		// now let us send the name and results of import operations
		return standardJson(this.getExportableNameAndDataStatus(resourceDataStatus));
	}

	/**
	 * Registers the exportable resources and their respective responsible
	 * {@link PersistentStoreFactory} for ready consumption
	 *
	 * @param factoryAndTheirResources
	 */
	public synchronized void registerExportableResources(
			Map<PersistentStoreFactory, Set<ResourceType>> factoryAndTheirResources) {
		// Each exportable name ends up with exactly one resource and factory. Registering a name
		// again replaces the earlier pair.
		factoryAndTheirResources.keySet()
			.stream()
			.forEach(factory -> factoryAndTheirResources.get(factory).stream()
				.forEach(resource -> {
					Map<ResourceType, PersistentStoreFactory> res_factory = new HashMap<ResourceType, PersistentStoreFactory>();
					res_factory.put(resource, factory);
					exportableName_ResourceType.put(resource.getExportableName(), res_factory);
				})
			);
	}

	/*
	 * Simply to help the factories to play their part; method simply maps the available resource names to the
	 * factories
	 */
	private Map<PersistentStoreFactory, Set<ResourceType>> getTheFactoryAndResourceMappingForExport(
			Set<String> requestedResources) {
		Map<PersistentStoreFactory, Set<ResourceType>> thingsUnderConsideration = new HashMap<PersistentStoreFactory, Set<ResourceType>>();
		Iterator<String> strIter = requestedResources.iterator();

		while (strIter.hasNext()) {
			Map<ResourceType, PersistentStoreFactory> readyForExportingOrImporting = exportableName_ResourceType
					.get(strIter.next());
			// The inner map always holds one entry, put there by registration. Names must be
			// validated first, because an unregistered name has no map here.
			ResourceType resourceType = readyForExportingOrImporting.keySet().stream().findFirst().get();
			PersistentStoreFactory factory = readyForExportingOrImporting.get(resourceType);

			// Resource types are grouped per factory so each factory is called once with all of
			// its types.
			if (thingsUnderConsideration.get(factory) != null) {
				thingsUnderConsideration.get(factory).add(resourceType);
			} else {
				Set<ResourceType> resourceSet = new HashSet<ResourceType>();
				resourceSet.add(resourceType);
				thingsUnderConsideration.put(factory, resourceSet);
			}
		}

		return thingsUnderConsideration;
	}

	/*
	 * Simply to help the factories to play their part; method simply maps the available resource names to the
	 * factories
	 */
	private Map<PersistentStoreFactory, Map<ResourceType, JsonNode>> getTheFactoryAndResourceMappingForImport(
			Set<String> requestedResources, JsonNode jsonNode) throws LiveViewException {
		Map<PersistentStoreFactory, Map<ResourceType, JsonNode>> thingsUnderConsideration = new HashMap<PersistentStoreFactory, Map<ResourceType, JsonNode>>();
		Iterator<String> strIter = requestedResources.iterator();

		while (strIter.hasNext()) {
			String strResourceName = strIter.next();
			JsonNode nodeForResource = jsonNode.get(strResourceName);

			// A requested name absent from the payload fails the whole import before any data is
			// written.
			if (nodeForResource == null) {
				throw LiveViewExceptionType.MISSING_JSON_DATA_ERROR.error(new Object[]{strResourceName});
			}

			Map<ResourceType, PersistentStoreFactory> readyForExportingOrImporting = exportableName_ResourceType
					.get(strResourceName);
			ResourceType resourceType = readyForExportingOrImporting.keySet().stream().findFirst().get();
			PersistentStoreFactory factory = readyForExportingOrImporting.get(resourceType);

			if (thingsUnderConsideration.get(factory) != null) {
				thingsUnderConsideration.get(factory).put(resourceType, nodeForResource);
			} else {
				Map<ResourceType, JsonNode> resource_jsonNode = new HashMap<ResourceType, JsonNode>();
				resource_jsonNode.put(resourceType, nodeForResource);
				thingsUnderConsideration.put(factory, resource_jsonNode);
			}
		}

		return thingsUnderConsideration;
	}

	private String standardJson(Object object) throws LiveViewException {
		String jsonResults = "";

		try {
			jsonResults = mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw LiveViewExceptionType.UNABLE_TO_PREPARE_JSON_RESPONSE.error();
		}

		return jsonResults;
	}

	/*
	 * Checks the passed set of resources against the server resources to make sure that we know all of them and are
	 * capable of handling all of them. The argument is assumed to be any source for the resources manualy or via the
	 * "full" json
	 *
	 * @param requested
	 * @throws LiveViewException
	 */
	private void validateOurCapabilityAgainstRequestedResources(Set<String> requested) throws LiveViewException {
		// Expansion can leave nothing. For example, requesting only lvweb when just alert and
		// workspace are registered gives an empty set and lands here.
		if (requested.isEmpty()) {
			String emptyException = "Didn't find any resource to import.";
			LOG.warn(emptyException);
			throw LiveViewExceptionType.UNKNOWN_REQUESTED_RESOURCES.error(new Object[]{emptyException});
		}

		boolean canWeHandleAllThingsThatAreAskedFor = exportableName_ResourceType.keySet().containsAll(requested);

		if (!canWeHandleAllThingsThatAreAskedFor) {
			// we know that we can't handle "at least" one of the resources being asked for
			String youRequested = StringUtils.join(requested, ',');
			// we know what we can handle, so let us see what's unknown in what's requested
			requested.removeAll(exportableName_ResourceType.keySet());
			// After the removal, requested holds only the unknown names. Callers pass their own
			// copies, so their sets are unaffected.
			String unknownResources = StringUtils.join(requested, ',');
			String exceptionMessage = String.format(
					"We are not aware of '%s' from the list of requested resources '%s'", unknownResources,
					youRequested);
			LOG.warn(exceptionMessage);
			throw LiveViewExceptionType.UNKNOWN_REQUESTED_RESOURCES.error(new Object[]{exceptionMessage});
		}
	}

	/*
	 * Prepare the data from key=>ResourceType and value=>DataStatus to key=> resource name and value=>DataStatus
	 */
	private Map<String, DataStatus> getExportableNameAndDataStatus(Map<ResourceType, DataStatus> resourceToStatus) {
		Map<String, DataStatus> nameToStatus = new HashMap<String, DataStatus>();
		resourceToStatus.keySet().stream().forEach(resourceKey -> {
			// One status per exportable name; a later type with the same name replaces the earlier
			// one.
			DataStatus status = nameToStatus.put(resourceKey.getExportableName(), resourceToStatus.get(resourceKey));
		});

		return nameToStatus;
	}

	/*
	 * This goes through the request resources and replaces the lvweb with available resource names excluding the Alert
	 * and Workspace as these are to be handled explicitly
	 *
	 * @param requestedResources
	 *
	 * @return
	 */
	private Set<String> replaceLVWebResources(Set<String> requestedResources) {
		// Matching ignores case, and only the first matching entry is expanded and removed.
		Optional<String> optionalString = requestedResources.stream().filter(s -> CONST_LVWEB.equalsIgnoreCase(s))
				.findFirst();

		if (optionalString.isPresent()) {
			// Adds every registered name except alert and workspace, compared ignoring case. For
			// example, registered {alert, workspace, a, b} with request {lvweb, alert} becomes
			// {alert, a, b}.
			exportableName_ResourceType.keySet().stream()
					// we don't expect these to be handled as part of lvweb
					.filter(s -> ((!s.equalsIgnoreCase(LDMResources.ALERT.getExportableName())) && (!s
							.equalsIgnoreCase(LDMResources.WORKSPACE.getExportableName()))))
					.forEach(s -> requestedResources.add(s));
			// Removed so lvweb itself never reaches validation as an unknown name.
			optionalString.ifPresent(s -> requestedResources.remove(s));
		}

		return requestedResources;
	}

}
