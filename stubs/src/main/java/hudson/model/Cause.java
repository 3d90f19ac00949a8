// Stand-in for Jenkins core's hudson.model.Cause: why a build was started.
package hudson.model;

import hudson.security.ACL;

import org.springframework.security.core.Authentication;

import jenkins.model.Jenkins;

public abstract class Cause {
    public abstract String getShortDescription();

    public void print(TaskListener listener) {
        listener.getLogger().println(getShortDescription());
    }

    /** Started by another build. */
    public static class UpstreamCause extends Cause {
        private final String upstreamProject;
        private final int upstreamBuild;

        /**
         * Only the upstream job's full name and build number are recorded, while Jenkins'
         * UpstreamCause also keeps the upstream URL and the upstream build's own causes.
         */
        public UpstreamCause(Run<?, ?> up) {
            this.upstreamProject = up.getParent().getFullName();
            this.upstreamBuild = up.getNumber();
        }

        public String getUpstreamProject() {
            return upstreamProject;
        }

        public int getUpstreamBuild() {
            return upstreamBuild;
        }

        public Run<?, ?> getUpstreamRun() {
            Job<?, ?> job = Jenkins.get().getItemByFullName(upstreamProject, Job.class);
            return job == null ? null : job.getBuildByNumber(upstreamBuild);
        }

        @Override
        public String getShortDescription() {
            return "Started by upstream project \"" + upstreamProject + "\" build number " + upstreamBuild;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UpstreamCause && ((UpstreamCause) o).upstreamProject.equals(upstreamProject)
                    && ((UpstreamCause) o).upstreamBuild == upstreamBuild;
        }

        @Override
        public int hashCode() {
            return upstreamProject.hashCode() * 31 + upstreamBuild;
        }
    }

    /** Started by the user the current thread acts as (SYSTEM when none). */
    public static class UserIdCause extends Cause {
        private final String userId;

        public UserIdCause() {
            Authentication a = Jenkins.getAuthentication2();
            this.userId = ACL.isAnonymous2(a) ? null : a.getName();
        }

        public UserIdCause(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            User user = userId == null ? null : User.getById(userId, false);
            return user != null ? user.getFullName() : userId != null ? userId : "anonymous";
        }

        @Override
        public String getShortDescription() {
            return "Started by user " + getUserName();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UserIdCause && java.util.Objects.equals(((UserIdCause) o).userId, userId);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hashCode(userId);
        }
    }
}
