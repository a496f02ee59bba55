package com.melnodor.liveview.client;

/**
 * A server lists the class names of the capabilities it has; clients test them by class.
 */
public interface LiveViewServerCapability {
    interface BlockingDeleteQuery extends LiveViewServerCapability {}
    interface AlertRules extends LiveViewServerCapability {}
    interface AlertWithQuiescence extends LiveViewServerCapability {}
    interface AlertWithQueryString extends LiveViewServerCapability {}
    interface AlertWithGUID extends LiveViewServerCapability {}
    interface AlertWithClusterGroup extends LiveViewServerCapability {}
    interface ReferenceTablesDirectly extends LiveViewServerCapability {}
    interface SavedWorkspaces extends LiveViewServerCapability {}
    interface WorkspacesWithGUID extends LiveViewServerCapability {}
    interface ClientVersionAware extends LiveViewServerCapability {}
    interface PluggableTableProviders extends LiveViewServerCapability {}
    interface ExternalLiveViewHosting extends LiveViewServerCapability {}
    interface FullSchemas extends LiveViewServerCapability {}
    interface DataOnRemoveMessage extends LiveViewServerCapability {}
    interface SeparatelyTransmittedExtendedKeys extends LiveViewServerCapability {}
    interface PublishSupportsByteOrder extends LiveViewServerCapability {}
    interface PublishV2 extends LiveViewServerCapability {}
    interface ClosablePublisher extends LiveViewServerCapability {}
    interface ReliablePublisher extends LiveViewServerCapability {}
    interface AggregateMarkGeneration extends LiveViewServerCapability {}
}
