/*
 * Returns a message repeated a set number of times, sleeping between repeats. run collects repeat
 * copies of message into a list and reports one unit of work for each copy against a task sized
 * repeat. It sleeps delay milliseconds between copies but not after the last one, so repeat 3
 * gives three messages and two sleeps. The list is returned as a SimpleJobOutput named Echo.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.Job;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.MissingJobParameterException;
import com.melnodor.liveview.server.core.dashboard.jobs.SimpleJobOutput;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * Implementation of an {@link Job} to echo a string to output.</br>
 */
@JobInfo(
    name = "echo",
    displayName = "Echo",
    description =
            "Echoes the message for a configured number of times " +
            "with a configured delay between each echo"
)
public class EchoJob extends Job {
    
    
    @JobParameterInfo(
            name = "message",
            description = "Message to be echoed back",
            required = true
    )
    private String message;
    

    @JobParameterInfo(
            name = "repeat",
            description = "How many times to repeat the message?",
            required = true
    )
    private int repeat;
    
    
    @JobParameterInfo(
            name = "delay",
            description = "Delay between each repeat",
            required = true
    )
    private long delay;
    
    
    
    
    /**
     * Create new {@link EchoJob}</br>
     */
    public EchoJob() {
    }
    
    
    /**
     * Set the message to be echoed
     */
    public void setMessage(String message) {
        this.message = message;
    }
    
    
    /**
     * Set how many times the message is to be repeated
     */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }
    
    
    /**
     * Set the delay between each repeat
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    
    
    @Override
    protected JobOutput run(Subject subject)
            throws JobException, MissingJobParameterException,
                UnauthorizedException {
        try {
            // A negative repeat makes the ArrayList constructor throw IllegalArgumentException,
            // which is not caught here; zero skips the loop and returns an empty list.
            List<String> messages = new ArrayList<>(repeat);
            int count = 1;
            JobProgressMonitor.Task task = progressMonitor.beginTask("Echo", repeat);
            while (count <= repeat) {
                messages.add(message);
                task.worked(message, 1);
                count++;
                // This is checked after the increment so that no sleep follows the final message.
                if (count <= repeat) {
                    // The sleep notice is reported with zero work, so only the echoes count toward
                    // the task's total of repeat.
                    task.worked("Sleeping for " + delay + " msec(s)...", 0);
                    // The delay is in milliseconds; a negative value makes Thread.sleep throw
                    // IllegalArgumentException.
                    Thread.sleep(delay);
                }
            }
            return new SimpleJobOutput("Echo", messages);
        } catch (InterruptedException e) {
            throw new JobException(e);
        }
    }
}
