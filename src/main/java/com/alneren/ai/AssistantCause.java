/*
 * Extends Jenkins' user-ID build cause to mark builds started through the assistant. When the user
 * ID is "SYSTEM" it shows a plain message; otherwise it names the user, and in the console log
 * that name links to the user's page.
 */
package com.alneren.ai;

import com.alneren.Messages;

import hudson.console.ModelHyperlinkNote;
import hudson.model.Cause;
import hudson.model.TaskListener;

public class AssistantCause extends Cause.UserIdCause {

    @Override
    public String getShortDescription() {
        return isSystemUser()
            ? Messages.AiAssistant_CauseDescription()
            : Messages.AiAssistant_CauseDescriptionForUser(getUserName());
    }

    @Override
    public void print(TaskListener listener) {
        if (isSystemUser()) {
            listener.getLogger().println(Messages.AiAssistant_CauseDescription());
        } else {
            String hyperlinkedName = ModelHyperlinkNote.encodeTo("/user/" + getUserId(), getUserName());
            listener.getLogger().println(Messages.AiAssistant_CauseDescriptionForUser(hyperlinkedName));
        }
    }

    @Override
    public boolean equals(Object o) {
        // Requiring this exact class keeps a plain user-ID cause for the same user from comparing
        // equal to an assistant cause.
        return o instanceof AssistantCause && super.equals(o);
    }

    private boolean isSystemUser() {
        return "SYSTEM".equals(getUserId());
    }

}
