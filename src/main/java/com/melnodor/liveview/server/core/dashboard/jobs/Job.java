package com.melnodor.liveview.server.core.dashboard.jobs;

import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job performs an operation that produces an output.  The output can be written
 * in different formats based on the MediaType arguments.
 */
public abstract class Job implements Callable<JobOutput> {
    protected Logger logger;

    protected PersistentStoreFactory persistentStoreFactory;

    protected MetaDataService metaDataService;

    protected JobProgressMonitor progressMonitor;

    private Subject subject;

    protected Job() {
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setPersistentStoreFactory(PersistentStoreFactory persistentStoreFactory) {
        this.persistentStoreFactory = persistentStoreFactory;
    }

    public void setMetaDataService(MetaDataService metaDataService) {
        this.metaDataService = metaDataService;
    }

    public void setProgressMonitor(JobProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    /**
     * The host of the subject that asked for this job when it is another machine; null when the
     * job was asked for from this machine (a loopback address) or by no host at all.
     */
    public String getRemoteHost() {
        String host = subject instanceof DelegatingSubject ? ((DelegatingSubject) subject).getHost() : null;
        try {
            return host == null || InetAddress.getByName(host).isLoopbackAddress() ? null : host;
        } catch (UnknownHostException e) {
            return host;
        }
    }

    /**
     * Fails fast without a store factory or metadata service. A missing logger or progress monitor
     * is filled with a default, so run() never sees either as null. The subject may be null and is
     * passed to run() as is.
     */
    @Override
    public JobOutput call() throws JobException, MissingJobParameterException, UnauthorizedException {
        if (this.persistentStoreFactory == null) {
            throw new JobException("Missing Persistent Store Factory");
        }
        if (this.metaDataService == null) {
            throw new JobException("Missing MetaDataService");
        }
        if (this.logger == null) {
            this.logger = LoggerFactory.getLogger(this.getClass());
        }
        if (this.progressMonitor == null) {
            this.progressMonitor = new NullJobProgressMonitor();
        }
        return this.run(this.subject);
    }

    protected abstract JobOutput run(Subject subject) throws JobException, MissingJobParameterException, UnauthorizedException;

}
