/*
 * Defines the immutable tree of values that one crash-analysis report is built from and encoded
 * as. A top-level report holds app, device, SDK, user and network data, plus an optional Session
 * whose Events carry application state, execution details (threads, exception chains, ANR, lag and
 * native file payloads), memory, file descriptors and rollout assignments. Each value class is an
 * AutoValue type created through its nested Builder, and the encoder annotations decide which
 * getters are written and under what names. The with* methods change a report by copying its
 * values through toBuilder(), replacing one field and building a new instance, so the original is
 * never altered. One shared UTF-8 charset turns the session identifier into bytes and back.
 */
package com.aliyun.emas.apm.crash.internal.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.google.firebase.encoders.annotations.Encodable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.Charset;
import java.util.List;

/**
 * The payload of the report that is sent.
 */
@Encodable
@AutoValue
public abstract class CrashAnalysisReport {

    @NonNull
    public static Builder builder() {
        return new AutoValue_CrashAnalysisReport.Builder();
    }

    @Encodable.Ignore
    public Type getType() {
        return Type.JAVA;
    }

    /**
     * Copies every current property into a fresh builder. The with* methods below start from it,
     * so the fields they do not touch carry over unchanged to the new report.
     */
    public abstract Builder toBuilder();

    @NonNull
    public abstract App getApp();

    /**
     * Nullable boxed timestamp. Both withTime overloads overwrite it, and the two-argument
     * overload also fills eventTime.
     */
    @Nullable
    public abstract Long getClientTime();

    @NonNull
    public abstract Device getDevice();

    /**
     * Required string; build() fails if it was never set, and the empty string is accepted since
     * only presence is checked.
     */
    @NonNull
    public abstract String getEventId();

    @Nullable
    public abstract Long getEventTime();

    @Nullable
    public abstract Long getLaunchTime();

    /**
     * Optional session, and each with* method treats its absence differently. withEvents throws
     * when it is null, withSessionEndFields skips it silently, and withLog dereferences it
     * directly.
     */
    @Nullable
    public abstract Session getPayload();

    @NonNull
    public abstract String getPlatform();

    @NonNull
    public abstract String getProtocolVersion();

    /**
     * A primitive double can't be null, but AutoValue still counts it as required. build() reports
     * it missing unless setSampleRate was called.
     */
    public abstract double getSampleRate();

    @NonNull
    public abstract Sdk getSdk();

    @NonNull
    public abstract String getSessionId();

    @NonNull
    public abstract String getUtdid();

    @NonNull
    public abstract String getUuid();

    /**
     * Replaced wholesale by setUser or withUser. withUser leaves it as is when both id and nick
     * are empty.
     */
    @Nullable
    public abstract User getUser();

    /**
     * Filled by setNetwork or withNetwork; it stays null when neither supplied a value.
     */
    @Nullable
    public abstract Network getNetwork();

    /**
     * The type of {@link CrashAnalysisReport}.
     */
    public enum Type {

        /**
         * The report kind enum. getType above yields JAVA on every instance.
         */
        INCOMPLETE,

        JAVA,

        NATIVE
    }

    /**
     * A builder.
     */
    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Checks that all required properties are present and returns an immutable report. The
         * builder can keep being used afterwards, and each later build() gives an independent
         * instance.
         */
        @NonNull
        public abstract CrashAnalysisReport build();

        @NonNull
        public abstract Builder setApp(@NonNull App app);

        @NonNull
        public abstract Builder setClientTime(@Nullable Long clientTime);

        @NonNull
        public abstract Builder setDevice(@NonNull Device device);

        @NonNull
        public abstract Builder setEventId(@NonNull String eventId);

        @NonNull
        public abstract Builder setEventTime(@Nullable Long eventTime);

        @NonNull
        public abstract Builder setLaunchTime(@Nullable Long launchTime);

        /**
         * Replaces any existing network value. withNetwork builds one from carrier and access
         * strings and goes through this setter.
         */
        @NonNull
        public abstract Builder setNetwork(@NonNull Network network);

        /**
         * Stores the session that withEvents, withLog and withSessionEndFields later rebuild and
         * pass back here.
         */
        @NonNull
        public abstract Builder setPayload(@NonNull Session payload);

        @NonNull
        public abstract Builder setPlatform(@NonNull String platform);

        @NonNull
        public abstract Builder setProtocolVersion(@NonNull String protocolVersion);

        @NonNull
        public abstract Builder setSampleRate(double sampleRate);

        @NonNull
        public abstract Builder setSdk(@NonNull Sdk sdk);

        @NonNull
        public abstract Builder setSessionId(@NonNull String sessionId);

        /**
         * Replaces any existing user. withUser goes through this setter after building a User from
         * id and nick.
         */
        @NonNull
        public abstract Builder setUser(@NonNull User user);

        @NonNull
        public abstract Builder setUtdid(@NonNull String utdid);

        @NonNull
        public abstract Builder setUuid(@NonNull String uuid);
    }


    /**
     * Sets events in the payload of the session.
     */
    @NonNull
    public CrashAnalysisReport withEvents(@NonNull List<Session.Event> newEvents) {
        // Events exist only inside the session, so with no session there is nothing to attach them
        // to. This check turns what would be a null dereference into a descriptive
        // IllegalStateException.
        if (getPayload() == null) {
            throw new IllegalStateException(
                    "Reports without sessions cannot have events added to them."
            );
        }
        // The new session keeps every session field except events. Events are replaced, not
        // appended: passing two events to a report that holds three leaves exactly those two.
        return toBuilder()
                .setPayload(getPayload().withEvents(newEvents))
                .build();
    }

    /**
     * Sets {@link Session.Log} in the payload of the session.
     */
    @NonNull
    public CrashAnalysisReport withLog(@Nullable String log) {
        // TextUtils.isEmpty counts both null and "" as empty. In either case the same instance is
        // returned, and no Log with empty content is created.
        if (TextUtils.isEmpty(log)) {
            return this;
        }
        // Wraps the string in a Log and replaces any earlier log on the session. getPayload() is
        // dereferenced with no null check, so the report must already carry a session to reach
        // this point.
        return toBuilder()
                .setPayload(getPayload().withLog(Session.Log.builder().setContent(log).build()))
                .build();
    }


    /**
     * sets {@link User} if it's not null or empty.
     */
    @NonNull
    public CrashAnalysisReport withUser(@Nullable String id, @Nullable String nick) {
        // Skips only when both values are empty. For example, id "42" with a null nick still
        // produces a User whose nick is null, because both User properties are nullable.
        if (TextUtils.isEmpty(id) && TextUtils.isEmpty(nick)) {
            return this;
        }
        // Any existing User is replaced rather than merged. A nick set earlier is lost when a
        // later call passes only an id.
        return toBuilder()
                .setUser(User.builder().setId(id).setNick(nick).build())
                .build();
    }

    /**
     * Sets new crashed and endedAt fields.
     */
    @NonNull
    public CrashAnalysisReport withSessionEndFields(long endedAt, boolean crashed) {
        // Always rebuilds, even when there is no session. With a null payload the result is a new
        // report equal to this one.
        Builder builder = toBuilder();
        if (getPayload() != null) {
            // Delegates to Session.withSessionEnd, which records endedAt and overwrites the crash
            // flag. Passing false therefore clears a crash recorded earlier.
            builder.setPayload(getPayload().withSessionEnd(endedAt, crashed));
        }

        return builder.build();
    }

    /**
     * Sets event time.
     */
    @NonNull
    public CrashAnalysisReport withTime(long eventTime, long clientTime) {
        // Boxes both primitives into the nullable Long fields, so neither time is null afterwards.
        // For example, withTime(1000L, 1005L) stores eventTime 1000 and clientTime 1005.
        return toBuilder()
                .setEventTime(eventTime)
                .setClientTime(clientTime)
                .build();
    }

    /**
     * sets {@link Network} if carrier or access is not empty.
     */
    @NonNull
    public CrashAnalysisReport withNetwork(@Nullable String carrier, @Nullable String access) {
        // Returns this unchanged only when carrier and access are both null or empty. One
        // non-empty value is enough to build a Network, and the other field may then be null.
        if (TextUtils.isEmpty(carrier) && TextUtils.isEmpty(access)) {
            return this;
        }
        return toBuilder()
                .setNetwork(Network.builder().setCarrier(carrier).setAccess(access).build())
                .build();
    }


    /**
     * Sets new clientTime field.
     */
    @NonNull
    public CrashAnalysisReport withTime(long clientTime) {
        // Overload that sets only clientTime. eventTime keeps whatever it held before, including
        // null.
        return toBuilder()
                .setClientTime(clientTime)
                .build();
    }

    /**
     * A representation of an application.
     */
    @AutoValue
    public abstract static class App {

        /**
         * Application metadata. build() requires debuggable, name, version and build; installer
         * name, development platform and its version, and channel may stay null.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_App.Builder();
        }

        /**
         * Primitive boolean, so it counts as a required property and must be set even when false.
         */
        public abstract boolean getDebuggable();

        @NonNull
        public abstract String getName();

        @NonNull
        public abstract String getVersion();

        @NonNull
        public abstract String getBuild();

        @Nullable
        public abstract String getInstallerName();

        @Nullable
        public abstract String getDevelopmentPlatform();

        @Nullable
        public abstract String getDevelopmentPlatformVersion();

        @Nullable
        public abstract String getChannel();

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract Builder setDebuggable(boolean debuggable);

            @NonNull
            public abstract Builder setName(@NonNull String name);

            @NonNull
            public abstract Builder setVersion(@NonNull String version);

            /**
             * The parameter is named versionCode, but it fills the build property that getBuild
             * returns.
             */
            @NonNull
            public abstract Builder setBuild(@NonNull String versionCode);

            @NonNull
            public abstract Builder setInstallerName(@Nullable String installerName);

            @NonNull
            public abstract Builder setDevelopmentPlatform(@Nullable String developmentPlatform);

            @NonNull
            public abstract Builder setDevelopmentPlatformVersion(@Nullable String developmentPlatformVersion);

            @NonNull
            public abstract Builder setChannel(@Nullable String channel);

            @NonNull
            public abstract App build();
        }
    }

    /**
     * User info
     */
    @AutoValue
    public abstract static class User {

        /**
         * Both id and nick are nullable, so an untouched builder still builds. At report level,
         * withUser avoids creating one with no content.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_User.Builder();
        }

        @Nullable
        public abstract String getId();

        @Nullable
        public abstract String getNick();

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract Builder setId(@Nullable String id);

            @NonNull
            public abstract Builder setNick(@Nullable String nick);

            @NonNull
            public abstract User build();
        }
    }


    /**
     * Network info: carrier and access type.
     */
    @AutoValue
    public abstract static class Network {

        /**
         * Carrier and access are both nullable. The type is used both at report level and inside
         * Event.Application.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_Network.Builder();
        }

        @Nullable
        public abstract String getCarrier();

        @Nullable
        public abstract String getAccess();

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract Builder setCarrier(@Nullable String carrier);

            @NonNull
            public abstract Builder setAccess(@Nullable String access);

            @NonNull
            public abstract Network build();
        }
    }


    /**
     * Application logic session, which is represented by this main entity.
     */
    @AutoValue
    public abstract static class Session {

        /**
         * Presets crashed to false, so a session builds without an explicit crash flag. identifier
         * and startedAt must still be set, while endedAt, events and log may stay null.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_Session.Builder().setCrashed(false);
        }

        @Encodable.Ignore
        @NonNull
        public abstract String getIdentifier();

        /**
         * Stays null until withSessionEnd or setEndedAt gives it a value.
         */
        @Nullable
        public abstract Long getEndedAt();

        public abstract boolean isCrashed();

        /**
         * Primitive long, so it is required even though no default applies; build() fails without
         * setStartedAt.
         */
        public abstract long getStartedAt();

        @Nullable
        public abstract List<Event> getEvents();

        @Nullable
        public abstract Log getLog();

        @NonNull
        public abstract Builder toBuilder();

        /**
         * Returns a new session with the given list in place of the old one. This session keeps
         * its previous events, so callers must use the returned value.
         */
        public Session withEvents(List<Event> newEvents) {
            return toBuilder().setEvents(newEvents).build();
        }

        /**
         * Same copy-and-replace pattern for the log. Any earlier log on the returned session is
         * discarded.
         */
        public Session withLog(Log log) {
            return toBuilder().setLog(log).build();
        }

        /**
         * Sets both end fields on one builder, so the result reflects a single end state. endedAt
         * is boxed into the Long property here.
         */
        public Session withSessionEnd(long endedAt, boolean crashed) {
            Builder builder = toBuilder();
            builder.setEndedAt(endedAt);
            builder.setCrashed(crashed);
            return builder.build();
        }

        /**
         * Encodes the identifier as UTF-8, so "ab" becomes the two bytes 0x61 0x62.
         * setIdentifierFromUtf8Bytes does the reverse with the same charset, so ordinary text
         * survives the round trip.
         */
        @Encodable.Field(name = "identifier")
        @NonNull
        public byte[] getIdentifierUtf8Bytes() {
            return getIdentifier().getBytes(getUtf8Charset());
        }

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract Builder setIdentifier(@NonNull String identifier);

            /**
             * Decodes with the shared charset. The String constructor replaces malformed byte
             * sequences instead of throwing, so bad input yields a readable identifier rather than
             * an error.
             */
            @NonNull
            public Builder setIdentifierFromUtf8Bytes(@NonNull byte[] identifier) {
                return setIdentifier(new String(identifier, getUtf8Charset()));
            }

            @NonNull
            public abstract Builder setEndedAt(@NonNull Long value);

            /**
             * Overrides the false preset applied by Session.builder().
             */
            @NonNull
            public abstract Builder setCrashed(boolean crashed);

            @NonNull
            public abstract Builder setStartedAt(long startedAt);

            @NonNull
            public abstract Builder setEvents(@NonNull List<Event> events);

            @NonNull
            public abstract Builder setLog(@NonNull Log log);

            @NonNull
            public abstract Session build();
        }

        /**
         * Entity of event log.
         */
        @AutoValue
        public abstract static class Event {

            /**
             * One captured event. timestamp, type, app and device are required; rollouts, logcat
             * bytes, memory, file descriptors, maps bytes and status are optional.
             */
            @NonNull
            public static Builder builder() {
                return new AutoValue_CrashAnalysisReport_Session_Event.Builder();
            }

            public abstract long getTimestamp();

            @NonNull
            public abstract String getType();

            @NonNull
            public abstract Application getApp();

            @NonNull
            public abstract Device getDevice();

            @Nullable
            public abstract RolloutsState getRollouts();

            @Nullable
            public abstract byte[] getLogcat();

            @Nullable
            public abstract Memory getMemory();

            @Nullable
            public abstract List<FileDescriptor> getFileDescriptor();

            @Nullable
            public abstract byte[] getMaps();

            @Nullable
            public abstract String getStatus();

            /**
             * Gives callers a builder that starts from this event's values, for deriving a changed
             * copy.
             */
            @NonNull
            public abstract Builder toBuilder();

            /**
             * A builder.
             */
            @AutoValue.Builder
            public abstract static class Builder {

                @NonNull
                public abstract Builder setTimestamp(long timestamp);

                @NonNull
                public abstract Builder setType(@NonNull String type);

                @NonNull
                public abstract Builder setApp(@NonNull Application app);

                @NonNull
                public abstract Builder setDevice(@NonNull Device device);

                @NonNull
                public abstract Builder setRollouts(@NonNull RolloutsState rollouts);

                @NonNull
                public abstract Builder setLogcat(@Nullable byte[] value);

                @NonNull
                public abstract Builder setMemory(@Nullable Memory memory);

                @NonNull
                public abstract Builder setFileDescriptor(@Nullable List<FileDescriptor> files);

                @NonNull
                public abstract Builder setMaps(@Nullable byte[] value);

                @NonNull
                public abstract Builder setStatus(@Nullable String value);

                @NonNull
                public abstract Event build();
            }

            /**
             * Entity of application process.
             */
            @AutoValue
            public abstract static class Application {

                /**
                 * Process-level state when the event happened. uiOrientation and execution are
                 * required, and every other property may be null.
                 */
                @NonNull
                public static Builder builder() {
                    return new AutoValue_CrashAnalysisReport_Session_Event_Application.Builder();
                }

                public abstract int getUiOrientation();

                /**
                 * Boxed so that an unknown state can be left null, separate from an explicit
                 * false.
                 */
                @Nullable
                public abstract Boolean getBackground();

                @Nullable
                public abstract ProcessDetails getCurrentProcessDetails();

                @Nullable
                public abstract List<ProcessDetails> getAppProcessDetails();

                /**
                 * Both attribute lists hold CustomAttribute key/value pairs. They differ only in
                 * the property, and so the encoded name, they travel under.
                 */
                @Nullable
                public abstract List<CustomAttribute> getCustomAttributes();

                @Nullable
                public abstract List<CustomAttribute> getInternalKeys();

                @Nullable
                public abstract List<Controller> getControllers();

                @Nullable
                public abstract Network getNetwork();

                @Nullable
                public abstract User getUser();

                @NonNull
                public abstract Execution getExecution();

                @NonNull
                public abstract Builder toBuilder();

                /**
                 * A builder.
                 */
                @AutoValue.Builder
                public abstract static class Builder {

                    @NonNull
                    public abstract Builder setUiOrientation(int uiOrientation);

                    @NonNull
                    public abstract Builder setBackground(@Nullable Boolean background);

                    @NonNull
                    public abstract Builder setCurrentProcessDetails(@Nullable ProcessDetails current);

                    @NonNull
                    public abstract Builder setAppProcessDetails(@Nullable List<ProcessDetails> applicationProcesses);

                    @NonNull
                    public abstract Builder setCustomAttributes(@NonNull List<CustomAttribute> attributes);

                    @NonNull
                    public abstract Builder setInternalKeys(@NonNull List<CustomAttribute> internalKeys);

                    @NonNull
                    public abstract Builder setControllers(@Nullable List<Controller> controllers);

                    @NonNull
                    public abstract Builder setNetwork(@NonNull Network network);

                    @NonNull
                    public abstract Builder setUser(@NonNull User user);

                    @NonNull
                    public abstract Builder setExecution(@NonNull Execution execution);

                    @NonNull
                    public abstract Application build();
                }

                /**
                 * Entity of operation log.
                 */
                @AutoValue
                public abstract static class Controller {

                    /**
                     * One entry of the operation log. build() requires the timestamp, the name and
                     * the event string.
                     */
                    @NonNull
                    public static Builder builder() {
                        return new AutoValue_CrashAnalysisReport_Session_Event_Application_Controller.Builder();
                    }

                    public abstract long getTimestamp();

                    @NonNull
                    public abstract String getName();

                    @NonNull
                    public abstract String getEvent();

                    /**
                     * A builder.
                     */
                    @AutoValue.Builder
                    public abstract static class Builder {

                        @NonNull
                        public abstract Builder setTimestamp(long timestamp);

                        @NonNull
                        public abstract Builder setName(@NonNull String name);

                        @NonNull
                        public abstract Builder setEvent(@NonNull String event);

                        @NonNull
                        public abstract Controller build();
                    }
                }

                /**
                 * Entity of process detail.
                 */
                @AutoValue
                public abstract static class ProcessDetails {

                    /**
                     * Describes a single process. currentProcessDetails holds one instance and
                     * appProcessDetails a list of them; all four fields are required.
                     */
                    @NonNull
                    public static Builder builder() {
                        return new AutoValue_CrashAnalysisReport_Session_Event_Application_ProcessDetails.Builder();
                    }

                    @NonNull
                    public abstract String getProcessName();

                    public abstract int getPid();

                    /**
                     * AutoValue strips get/is prefixes only when every getter has one, which is
                     * why the matching setter is setDefaultProcess. Adding an unprefixed getter to
                     * this class would break that match.
                     */
                    public abstract boolean isDefaultProcess();

                    public abstract int getImportance();

                    /**
                     * A builder.
                     */
                    @AutoValue.Builder
                    public abstract static class Builder {

                        @NonNull
                        public abstract Builder setProcessName(@NonNull String processName);

                        @NonNull
                        public abstract Builder setPid(int pid);

                        @NonNull
                        public abstract Builder setDefaultProcess(boolean defaultProcess);

                        @NonNull
                        public abstract Builder setImportance(int importance);

                        @NonNull
                        public abstract ProcessDetails build();
                    }
                }

                /**
                 * Exec Entity
                 */
                @AutoValue
                public abstract static class Execution {

                    /**
                     * All six properties are nullable, so an empty builder builds. Threads,
                     * exception, ANR, lag, native file and exit-info data are independent slots.
                     */
                    @NonNull
                    public static Builder builder() {
                        return new AutoValue_CrashAnalysisReport_Session_Event_Application_Execution.Builder();
                    }

                    @Nullable
                    public abstract List<Thread> getThreads();

                    @Nullable
                    public abstract AnrPayload getAnrPayload();

                    @Nullable
                    public abstract LagPayload getLagPayload();

                    @Nullable
                    public abstract Exception getException();

                    /**
                     * Holds a FilesPayload; its builder setter is setNdkPayload, which matches
                     * this property name.
                     */
                    @Nullable
                    public abstract FilesPayload getNdkPayload();

                    /**
                     * Refers to the top-level ApplicationExitInfo class, not a nested one.
                     */
                    @Nullable
                    public abstract ApplicationExitInfo getAppExitInfo();

                    /**
                     * A builder.
                     */
                    @AutoValue.Builder
                    public abstract static class Builder {

                        @NonNull
                        public abstract Builder setThreads(@NonNull List<Thread> threads);

                        @NonNull
                        public abstract Builder setAnrPayload(@Nullable AnrPayload anrPayload);

                        @NonNull
                        public abstract Builder setLagPayload(@Nullable LagPayload lagPayload);

                        @NonNull
                        public abstract Builder setException(@NonNull Exception exception);

                        @NonNull
                        public abstract Builder setNdkPayload(FilesPayload filePayload);

                        @NonNull
                        public abstract Builder setAppExitInfo(@Nullable ApplicationExitInfo applicationExitInfo);

                        @NonNull
                        public abstract Execution build();
                    }

                    /**
                     * App lag info.
                     */
                    @AutoValue
                    public abstract static class LagPayload {
                        /**
                         * Lag sample. cost, threshold, threadCost and interval are required longs,
                         * and stacks may be null.
                         */
                        @NonNull
                        public static Builder builder() {
                            return new AutoValue_CrashAnalysisReport_Session_Event_Application_Execution_LagPayload.Builder();
                        }

                        @Nullable
                        public abstract List<Stack> getStacks();

                        public abstract long getCost();

                        public abstract long getThreshold();

                        public abstract long getThreadCost();

                        public abstract long getInterval();

                        /**
                         * A builder.
                         */
                        @AutoValue.Builder
                        public abstract static class Builder {

                            @NonNull
                            public abstract CrashAnalysisReport.Session.Event.Application.Execution.LagPayload build();

                            @NonNull
                            public abstract Builder setStacks(@Nullable List<Stack> stacks);

                            @NonNull
                            public abstract Builder setCost(long cost);

                            @NonNull
                            public abstract Builder setThreshold(long lagThreshold);

                            @NonNull
                            public abstract Builder setThreadCost(long cost);

                            @NonNull
                            public abstract Builder setInterval(long interval);
                        }

                        /**
                         * Aggregated stack with its count and sub stacks.
                         */
                        @AutoValue
                        public abstract static class Stack {

                            /**
                             * Recursive node holding a count, its frames and optional child stacks
                             * of the same type. The aggregated stacks form a tree whose depth is
                             * limited only by the data given to the builder.
                             */
                            @NonNull
                            public static Builder builder() {
                                return new AutoValue_CrashAnalysisReport_Session_Event_Application_Execution_LagPayload_Stack.Builder();
                            }

                            public abstract long getCount();

                            /**
                             * Reuses Thread.Frame, so lag stacks, exceptions and threads share one
                             * frame format.
                             */
                            @Nullable
                            public abstract List<Thread.Frame> getFrames();

                            @Nullable
                            public abstract List<Stack> getSubStacks();

                            /**
                             * A builder.
                             */
                            @AutoValue.Builder
                            public abstract static class Builder {

                                @NonNull
                                public abstract CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack build();

                                @NonNull
                                public abstract Builder setCount(long count);

                                @NonNull
                                public abstract Builder setSubStacks(@Nullable List<Stack> stacks);

                                @NonNull
                                public abstract Builder setFrames(@Nullable List<Thread.Frame> frames);
                            }
                        }

                    }


                    /**
                     * Exception info.
                     */
                    @AutoValue
                    public abstract static class Exception {

                        /**
                         * Exception entry. type, urgent, quitApp, overflowCount and custom are
                         * required; frames, reason, language and causedBy may be null.
                         */
                        @NonNull
                        public static Builder builder() {
                            return new AutoValue_CrashAnalysisReport_Session_Event_Application_Execution_Exception.Builder();
                        }

                        @Nullable
                        public abstract List<Thread.Frame> getFrames();

                        @NonNull
                        public abstract String getType();

                        @Nullable
                        public abstract String getReason();

                        /**
                         * Like quitApp and custom below, this primitive boolean is required, so
                         * the builder must receive an explicit value.
                         */
                        public abstract boolean getUrgent();

                        public abstract boolean getQuitApp();

                        @Nullable
                        public abstract String getLanguage();

                        public abstract int getOverflowCount();

                        public abstract boolean getCustom();

                        /**
                         * The exception that cause this one.
                         * If it is null, then it's considered the root cause in the exception chain.
                         * 表示异常的因果
                         */
                        @Nullable
                        public abstract Exception getCausedBy();

                        /**
                         * A builder.
                         */
                        @AutoValue.Builder
                        public abstract static class Builder {

                            @NonNull
                            public abstract Builder setUrgent(boolean urgent);

                            @NonNull
                            public abstract Builder setReason(@NonNull String reason);

                            @NonNull
                            public abstract Builder setFrames(@Nullable List<Thread.Frame> frames);

                            @NonNull
                            public abstract Builder setType(@NonNull String type);

                            @NonNull
                            public abstract Builder setQuitApp(boolean quitApp);

                            /**
                             * Each call links one level. A chain of three exceptions is built
                             * innermost first and then passed to the next outer builder.
                             */
                            @NonNull
                            public abstract Builder setCausedBy(@NonNull Exception causedBy);

                            @NonNull
                            public abstract Builder setOverflowCount(int overflowCount);

                            @NonNull
                            public abstract Builder setCustom(boolean custom);

                            @NonNull
                            public abstract Builder setLanguage(@Nullable String language);

                            @NonNull
                            public abstract Exception build();
                        }
                    }

                    /**
                     * Execution Thread
                     */
                    @AutoValue
                    public abstract static class Thread {

                        /**
                         * A thread snapshot. name and importance are required and frames may be
                         * null. The nested Frame is also used by Exception and Stack.
                         */
                        @NonNull
                        public static Builder builder() {
                            return new AutoValue_CrashAnalysisReport_Session_Event_Application_Execution_Thread.Builder();
                        }

                        @Nullable
                        public abstract List<Thread.Frame> getFrames();

                        @NonNull
                        public abstract String getName();

                        public abstract int getImportance();

                        /**
                         * 表示堆栈中帧的信息
                         */
                        @AutoValue
                        public abstract static class Frame {

                            /**
                             * Frame fields: importance, pc, symbol and offset are required, while
                             * file and library may be null.
                             */
                            @NonNull
                            public static Builder builder() {
                                return new AutoValue_CrashAnalysisReport_Session_Event_Application_Execution_Thread_Frame.Builder();
                            }

                            public abstract int getImportance();

                            public abstract long getPc();

                            @NonNull
                            public abstract String getSymbol();

                            @Nullable
                            public abstract String getFile();

                            public abstract long getOffset();

                            @Nullable
                            public abstract String getLibrary();

                            /**
                             * A builder.
                             */
                            @AutoValue.Builder
                            public abstract static class Builder {

                                @NonNull
                                public abstract Builder setImportance(int importance);

                                @NonNull
                                public abstract Builder setPc(long pc);

                                @NonNull
                                public abstract Builder setSymbol(@NonNull String symbol);

                                @NonNull
                                public abstract Builder setFile(@NonNull String file);

                                @NonNull
                                public abstract Builder setOffset(long offset);

                                @NonNull
                                public abstract Builder setLibrary(@Nullable String library);

                                @NonNull
                                public abstract Frame build();
                            }

                        }


                        /**
                         * A builder.
                         */
                        @AutoValue.Builder
                        public abstract static class Builder {

                            @NonNull
                            public abstract Builder setImportance(int importance);

                            @NonNull
                            public abstract Builder setName(@NonNull String name);

                            @NonNull
                            public abstract Builder setFrames(@Nullable List<Thread.Frame> frames);

                            @NonNull
                            public abstract Thread build();
                        }
                    }
                }
            }

            /**
             * Entry of file descriptor.
             */
            @AutoValue
            public abstract static class FileDescriptor {

                /**
                 * Pairs a descriptor name with its target; both strings are required.
                 */
                @NonNull
                public static Builder builder() {
                    return new AutoValue_CrashAnalysisReport_Session_Event_FileDescriptor.Builder();
                }

                @NonNull
                public abstract String getTarget();

                @NonNull
                public abstract String getName();

                /**
                 * A builder.
                 */
                @AutoValue.Builder
                public abstract static class Builder {

                    @NonNull
                    public abstract Builder setTarget(@NonNull String target);

                    @NonNull
                    public abstract Builder setName(@NonNull String name);

                    @NonNull
                    public abstract FileDescriptor build();
                }
            }

            /**
             * Entry of device setting.
             */
            @AutoValue
            public abstract static class Device {

                /**
                 * Per-event device readings, separate from the report-level Device class further
                 * down. batteryLevel is the only nullable field here.
                 */
                @NonNull
                public static Builder builder() {
                    return new AutoValue_CrashAnalysisReport_Session_Event_Device.Builder();
                }

                public abstract int getBatteryVelocity();

                /**
                 * Every getter in this class carries a get or is prefix, which keeps the setter
                 * named setProximityOn.
                 */
                public abstract boolean isProximityOn();

                @Nullable
                public abstract Double getBatteryLevel();

                public abstract long getRamUsed();

                public abstract long getDiskUsed();

                public abstract int getOrientation();

                /**
                 * A builder.
                 */
                @AutoValue.Builder
                public abstract static class Builder {

                    @NonNull
                    public abstract Builder setBatteryVelocity(int batteryVelocity);

                    @NonNull
                    public abstract Builder setProximityOn(boolean proximityOn);

                    @NonNull
                    public abstract Builder setBatteryLevel(Double batteryLevel);

                    @NonNull
                    public abstract Builder setRamUsed(long ramUsed);

                    @NonNull
                    public abstract Builder setDiskUsed(long diskUsed);

                    @NonNull
                    public abstract Builder setOrientation(int orientation);

                    @NonNull
                    public abstract Device build();
                }
            }

            /**
             * Memory snapshot. All fifteen int counters are required, while memInfoJson and
             * memoryStat may be null.
             */
            @AutoValue
            public abstract static class Memory {

                @NonNull
                public static Builder builder() {
                    return new AutoValue_CrashAnalysisReport_Session_Event_Memory.Builder();
                }

                public abstract int getTotalPss();

                public abstract int getTotalSharedClean();

                public abstract int getTotalSharedDirty();

                public abstract int getTotalPrivateClean();

                public abstract int getTotalPrivateDirty();

                public abstract int getTotalSwappablePss();

                public abstract int getDalvikPss();

                public abstract int getDalvikPrivateDirty();

                public abstract int getDalvikSharedDirty();

                public abstract int getNativePss();

                public abstract int getNativePrivateDirty();

                public abstract int getNativeSharedDirty();

                public abstract int getOtherPss();

                public abstract int getOtherPrivateDirty();

                public abstract int getOtherSharedDirty();

                @Nullable
                public abstract String getMemInfoJson();

                @Nullable
                public abstract String getMemoryStat();

                /**
                 * A builder.
                 */
                @AutoValue.Builder
                public abstract static class Builder {

                    @NonNull
                    public abstract Builder setTotalPss(int totalPss);

                    @NonNull
                    public abstract Builder setTotalSharedClean(int totalSharedClean);

                    @NonNull
                    public abstract Builder setTotalSharedDirty(int totalSharedDirty);

                    @NonNull
                    public abstract Builder setTotalPrivateClean(int totalPrivateClean);

                    @NonNull
                    public abstract Builder setTotalPrivateDirty(int totalPrivateDirty);

                    @NonNull
                    public abstract Builder setTotalSwappablePss(int totalSwappablePss);

                    @NonNull
                    public abstract Builder setDalvikPss(int dalvikPss);

                    @NonNull
                    public abstract Builder setDalvikPrivateDirty(int dalvikPrivateDirty);

                    @NonNull
                    public abstract Builder setDalvikSharedDirty(int dalvikSharedDirty);

                    @NonNull
                    public abstract Builder setNativePss(int nativePss);

                    @NonNull
                    public abstract Builder setNativePrivateDirty(int nativePrivateDirty);

                    @NonNull
                    public abstract Builder setNativeSharedDirty(int nativeSharedDirty);

                    @NonNull
                    public abstract Builder setOtherPss(int otherPss);

                    @NonNull
                    public abstract Builder setOtherPrivateDirty(int otherPrivateDirty);

                    @NonNull
                    public abstract Builder setOtherSharedDirty(int otherSharedDirty);

                    @NonNull
                    public abstract Builder setMemInfoJson(@Nullable String memInfoJson);

                    @NonNull
                    public abstract Builder setMemoryStat(@Nullable String memoryStat);

                    @NonNull
                    public abstract Memory build();
                }
            }

            /**
             * Wraps the rollout assignment list. The list itself is required, but an empty list
             * passes build().
             */
            @AutoValue
            public abstract static class RolloutsState {

                @NonNull
                public static Builder builder() {
                    return new AutoValue_CrashAnalysisReport_Session_Event_RolloutsState.Builder();
                }

                @Encodable.Field(name = "assignments")
                @NonNull
                public abstract List<RolloutAssignment> getRolloutAssignments();

                /**
                 * A builder.
                 */
                @AutoValue.Builder
                public abstract static class Builder {

                    @NonNull
                    public abstract Builder setRolloutAssignments(@NonNull List<RolloutAssignment> rolloutAssignments);

                    @NonNull
                    public abstract RolloutsState build();
                }
            }

            /**
             * Entry of rollout assignments.
             */
            @AutoValue
            public abstract static class RolloutAssignment {

                /**
                 * A single assignment. The variant, the parameter key and value, and the long
                 * templateVersion are all required.
                 */
                @NonNull
                public static Builder builder() {
                    return new AutoValue_CrashAnalysisReport_Session_Event_RolloutAssignment.Builder();
                }

                @NonNull
                public abstract RolloutVariant getRolloutVariant();

                @NonNull
                public abstract String getParameterKey();

                @NonNull
                public abstract String getParameterValue();

                @NonNull
                public abstract long getTemplateVersion();

                /**
                 * A builder.
                 */
                @AutoValue.Builder
                public abstract static class Builder {

                    @NonNull
                    public abstract Builder setRolloutVariant(@NonNull RolloutVariant rolloutVariant);

                    @NonNull
                    public abstract Builder setParameterKey(@NonNull String parameterKey);

                    @NonNull
                    public abstract Builder setParameterValue(@NonNull String parameterValue);

                    @NonNull
                    public abstract Builder setTemplateVersion(@NonNull long templateVersion);

                    @NonNull
                    public abstract RolloutAssignment build();
                }

                /**
                 * Identifies a rollout and the variant chosen for it; both ids are required.
                 */
                @AutoValue
                public abstract static class RolloutVariant {

                    public static Builder builder() {
                        return new AutoValue_CrashAnalysisReport_Session_Event_RolloutAssignment_RolloutVariant.Builder();
                    }

                    @NonNull
                    public abstract String getRolloutId();

                    @NonNull
                    public abstract String getVariantId();

                    /**
                     * A builder.
                     */
                    @AutoValue.Builder
                    public abstract static class Builder {

                        @NonNull
                        public abstract Builder setRolloutId(@NonNull String rolloutId);

                        @NonNull
                        public abstract Builder setVariantId(@NonNull String variantId);

                        @NonNull
                        public abstract RolloutVariant build();
                    }

                }
            }

        }

        /**
         * Entry of log.
         */
        @AutoValue
        public abstract static class Log {

            /**
             * Session log holding one required content string. Report-level withLog skips null or
             * empty text before building one.
             */
            @NonNull
            public static Builder builder() {
                return new AutoValue_CrashAnalysisReport_Session_Log.Builder();
            }

            @NonNull
            public abstract String getContent();

            /**
             * A builder.
             */
            @AutoValue.Builder
            public abstract static class Builder {

                @NonNull
                public abstract Builder setContent(@NonNull String content);

                @NonNull
                public abstract Log build();
            }
        }
    }

    /**
     * Application exit info.
     */
    @AutoValue
    public abstract static class ApplicationExitInfo {

        /**
         * Process exit record. Only the build-id mappings and traceFile may be null. importance,
         * pid, processName, pss, reasonCode, rss and timestamp must all be set.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_ApplicationExitInfo.Builder();
        }

        @Nullable
        public abstract List<BuildIdMappingForArch> getBuildIdMappingForArch();

        @NonNull
        public abstract int getImportance();

        @NonNull
        public abstract int getPid();

        @NonNull
        public abstract String getProcessName();

        @NonNull
        public abstract long getPss();

        @NonNull
        public abstract int getReasonCode();

        @NonNull
        public abstract long getRss();

        @NonNull
        public abstract long getTimestamp();

        @Nullable
        public abstract String getTraceFile();

        /**
         * Build id of a native library for an architecture.
         */
        @AutoValue
        public abstract static class BuildIdMappingForArch {

            /**
             * Ties a library name to its build id for one architecture string; all three are
             * required.
             */
            @NonNull
            public static Builder builder() {
                return new AutoValue_CrashAnalysisReport_ApplicationExitInfo_BuildIdMappingForArch.Builder();
            }

            @NonNull
            public abstract String getArch();

            @NonNull
            public abstract String getBuildId();

            @NonNull
            public abstract String getLibraryName();

            /**
             * A builder.
             */
            @AutoValue.Builder
            public abstract static class Builder {

                @NonNull
                public abstract BuildIdMappingForArch build();

                @NonNull
                public abstract Builder setArch(@NonNull String arch);

                @NonNull
                public abstract Builder setBuildId(@NonNull String buildId);

                @NonNull
                public abstract Builder setLibraryName(@NonNull String libraryName);
            }
        }

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract ApplicationExitInfo build();

            @NonNull
            public abstract Builder setBuildIdMappingForArch(@Nullable List<BuildIdMappingForArch> buildIdMappingForArch);

            @NonNull
            public abstract Builder setImportance(@NonNull int importance);

            @NonNull
            public abstract Builder setPid(@NonNull int pid);

            @NonNull
            public abstract Builder setProcessName(@NonNull String processName);

            @NonNull
            public abstract Builder setPss(@NonNull long pss);

            @NonNull
            public abstract Builder setReasonCode(@NonNull int reasonCode);

            @NonNull
            public abstract Builder setRss(@NonNull long rss);

            @NonNull
            public abstract Builder setTimestamp(@NonNull long timestamp);

            @NonNull
            public abstract Builder setTraceFile(@Nullable String traceFile);
        }
    }

    /**
     * ANR info.
     */
    @AutoValue
    public abstract static class AnrPayload {

        /**
         * ANR detail that carries only a required trace-file path string.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_AnrPayload.Builder();
        }

        @NonNull
        public abstract String getTraceFile();

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract Builder setTraceFile(@NonNull String traceFile);

            @NonNull
            public abstract AnrPayload build();
        }
    }

    /**
     * Entity of SDK info.
     */
    @AutoValue
    public abstract static class Sdk {

        /**
         * SDK identity; build() needs both name and version.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_Sdk.Builder();
        }

        @NonNull
        public abstract String getName();

        @NonNull
        public abstract String getVersion();

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract Builder setName(@NonNull String name);

            @NonNull
            public abstract Builder setVersion(@NonNull String version);

            @NonNull
            public abstract Sdk build();
        }
    }

    /**
     * Entity of custom attribute.
     */
    @AutoValue
    public abstract static class CustomAttribute {

        /**
         * Key/value pair used for both the custom attributes and the internal keys of
         * Event.Application. Both sides are required, and lists of these may contain repeated
         * keys.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_CustomAttribute.Builder();
        }

        @NonNull
        public abstract String getKey();

        @NonNull
        public abstract String getValue();

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract Builder setKey(@NonNull String key);

            @NonNull
            public abstract Builder setValue(@NonNull String value);

            @NonNull
            public abstract CustomAttribute build();
        }
    } // END entity of custom attribute


    /**
     * Payload of files.
     */
    @AutoValue
    public abstract static class FilesPayload {

        /**
         * orgId may be null, but the file list is required. Each File pairs a filename with its
         * raw contents.
         */
        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_FilesPayload.Builder();
        }

        @Nullable
        public abstract String getOrgId();

        @NonNull
        public abstract List<File> getFiles();

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {
            public abstract Builder setOrgId(String orgId);

            public abstract Builder setFiles(List<File> files);

            public abstract FilesPayload build();
        }

        @AutoValue
        public abstract static class File {

            @NonNull
            public static Builder builder() {
                return new AutoValue_CrashAnalysisReport_FilesPayload_File.Builder();
            }

            @NonNull
            public abstract String getFilename();

            /**
             * Required byte array. AutoValue compares arrays by content in equals and hashCode, so
             * two files with equal bytes are equal.
             */
            @NonNull
            public abstract byte[] getContents();

            @AutoValue.Builder
            public abstract static class Builder {
                public abstract Builder setFilename(String fileName);

                public abstract Builder setContents(byte[] contents);

                public abstract File build();
            }
        }


    }




    /**
     * Marker with source retention, so the compiler drops it. It tags the arch int but enforces no
     * range at compile time or runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Architecture {}


    /**
     * Looked up once at class initialisation and shared by both the encoding and decoding of the
     * Session identifier, so the two directions always agree.
     */
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    public static Charset getUtf8Charset() {
        return utf8Charset;
    }

    /**
     * Report-level device profile. Every property here is required, including the primitives, so
     * build() fails if any of the fifteen is unset.
     */
    @AutoValue
    public static abstract class Device {

        @NonNull
        public static Builder builder() {
            return new AutoValue_CrashAnalysisReport_Device.Builder();
        }

        @NonNull
        public abstract String getModelClass();

        @NonNull
        public abstract String getResolution();

        @NonNull
        public abstract String getBrand();

        public abstract int getCores();

        @NonNull
        public abstract String getManufacturer();

        public abstract long getRam();

        public abstract long getDiskSpace();

        @NonNull
        public abstract String getLanguage();

        @NonNull
        public abstract String getModel();

        @NonNull
        public abstract String getOs();

        /**
         * A plain int tagged with the Architecture marker, which does not restrict its value.
         */
        @NonNull
        @Architecture
        public abstract int getArch();

        @NonNull
        public abstract String getVersion();

        /**
         * Keeps the is-prefix convention shared by every getter here, which gives the builder its
         * setSimulator and setJailbroken names.
         */
        public abstract boolean isSimulator();

        public abstract boolean isJailbroken();

        public abstract int getState();

        /**
         * A builder.
         */
        @AutoValue.Builder
        public abstract static class Builder {

            @NonNull
            public abstract Builder setModelClass(@NonNull String modelClass);

            @NonNull
            public abstract Builder setResolution(@NonNull String resolution);

            @NonNull
            public abstract Builder setOs(@NonNull String os);

            @NonNull
            public abstract Builder setArch(@Architecture int arch);

            @NonNull
            public abstract Builder setModel(@NonNull String model);

            @NonNull
            public abstract Builder setBrand(@NonNull String brand);

            @NonNull
            public abstract Builder setCores(int cores);

            @NonNull
            public abstract Builder setManufacturer(@NonNull String manufacturer);

            @NonNull
            public abstract Builder setRam(long ram);

            @NonNull
            public abstract Builder setDiskSpace(long diskSpace);

            @NonNull
            public abstract Builder setLanguage(@NonNull String language);

            @NonNull
            public abstract Builder setSimulator(boolean simulator);

            @NonNull
            public abstract Builder setJailbroken(boolean jailbroken);

            @NonNull
            public abstract Builder setState(int state);

            @NonNull
            public abstract Builder setVersion(@NonNull String version);

            /**
             * Fails with IllegalStateException listing every missing property, rather than only
             * the first one it finds.
             */
            @NonNull
            public abstract Device build();
        }
    }
}
