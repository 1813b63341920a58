/*
 * Runs one Drools stateful session built from every .drl file in the manager's rules directory,
 * and feeds facts into it through named entry points. The constructor compiles the base and opens
 * the session, registers three counters in the caller's StatisticsMap, and attaches itself as a
 * working-memory listener. From then on, each insert, retract or update in the session increments
 * a counter. addStream must register a stream ID before insertFact can use it. insertFact inserts
 * through that stream's entry point and, on request, fires the rules. halt stops and disposes the
 * session and clears the reference, so calling it again does nothing.
 */
package com.soltavex.tungsten.cluster.manager.rules.engine;

import com.soltavex.tungsten.cluster.manager.rules.configuration.EnterpriseRulesConfiguration;
import com.soltavex.tungsten.common.cluster.resource.notification.NotificationStreamID;
import com.soltavex.tungsten.common.utils.StatisticsMap;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.exception.PolicyManagerException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseConfiguration;
import org.drools.KnowledgeBaseFactory;
import org.drools.WorkingMemoryEntryPoint;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.conf.EventProcessingOption;
import org.drools.event.rule.ObjectInsertedEvent;
import org.drools.event.rule.ObjectRetractedEvent;
import org.drools.event.rule.ObjectUpdatedEvent;
import org.drools.event.rule.WorkingMemoryEventListener;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatefulKnowledgeSession;

public class RulesEngine implements WorkingMemoryEventListener
{
    private static Logger                                     logger                               = Logger.getLogger(RulesEngine.class);
    /**
     * The three constants are the keys of the counters in rulesStats; the constructor registers
     * them and the listener callbacks increment them.
     */
    private static final String                               RETRACTED                            = "FACT RETRACTED";
    private static final String                               INSERTED                             = "FACT INSERTED";
    private static final String                               UPDATED                              = "FACT UPDATED";
    /**
     * Per instance, so each RulesEngine maps stream IDs to entry points of its own session.
     */
    private final Map<NotificationStreamID, WorkingMemoryEntryPoint> entryPoints                = new HashMap<NotificationStreamID, WorkingMemoryEntryPoint>();

    /**
     * Assigned once in the constructor; it is the source of the single session below.
     */
    private KnowledgeBase                                     knowledgeBase                        = null;
    private StatefulKnowledgeSession                          session                              = null;

    /**
     * The map supplied by the caller, which getRulesStats hands back as the same reference.
     */
    private StatisticsMap                                     rulesStats                           = null;

    /**
     * The counters are registered before the listener is attached, so each increment finds its
     * key. Any failure, including a null statistics map, is logged and ends the process with
     * status 1, so a constructed instance always starts with a session.
     */
    public RulesEngine(StatisticsMap statistics)
    {
        try
        {
            rulesStats = statistics;
            knowledgeBase = readKnowledgeBase();
            session = knowledgeBase.newStatefulKnowledgeSession();
            rulesStats.addLongStatistic(RETRACTED);
            rulesStats.addLongStatistic(INSERTED);
            rulesStats.addLongStatistic(UPDATED);
            session.addEventListener(this);
        }
        catch (Throwable t)
        {
            logger.error("Cannot run without a policy manager loaded. Exiting....",
                    t);
            System.exit(1);
        }
    }

    /**
     * Adds a named fact stream for working memory updates.
     * 
     * @param streamID ID of the stream.
     */
    public void addStream(NotificationStreamID streamID)
            throws ClusterPolicyManagerException
    {
        // A stream that is already registered keeps its entry point, which makes repeated calls
        // harmless. The name looked up in the session is streamID.toString().
        if (entryPoints.get(streamID) == null)
        {
            WorkingMemoryEntryPoint newStream = (WorkingMemoryEntryPoint) session
                    .getWorkingMemoryEntryPoint(streamID.toString());

            // When the session has no entry point by that name, the method only warns, and later
            // insertFact calls for this ID throw because nothing was stored.
            if (newStream == null)
            {
                logger.warn(String.format(
                        "Unable to create identify stream named '%s'",
                        streamID.toString()));
                return;
            }

            entryPoints.put(streamID, newStream);
            logger.info(String.format("Added rules fact stream '%s'",
                    streamID.toString()));
        }

        return;
    }

    public StatefulKnowledgeSession getStatefulKnowledgeSession()
    {
        return session;
    }

    /**
     * Load DRL files from the rules directory.
     * 
     * @throws Exception
     */
    private KnowledgeBase readKnowledgeBase() throws Exception
    {
        String managerHome = System.getProperty("manager.home");
        if (managerHome == null)
        {
            throw new PolicyManagerException(
                    "The Java system property 'manager.home' must be defined before starting the rules engine");
        }

        // The directory is manager.home followed by the configured rules subdirectory name.
        String clusterManagerRulesDir = managerHome + File.separator
                + EnterpriseRulesConfiguration.RULES_DIR;

        String[] rulesSourceFileList = getRulesFileList(clusterManagerRulesDir);

        KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
                .newKnowledgeBuilder();
        KnowledgeBaseConfiguration config = KnowledgeBaseFactory
                .newKnowledgeBaseConfiguration();
        // Set before the base is created from config below, so the whole base and its session run
        // in stream mode.
        config.setOption(EventProcessingOption.STREAM);

        for (String rulesFile : rulesSourceFileList)
        {
            logger.info(String.format("Loading and compiling rules contained in %s",
                    rulesFile));

            // Each file is read by its path under the rules directory.
            kbuilder.add(
                    ResourceFactory.newFileResource(clusterManagerRulesDir
                            + File.separator + rulesFile),
                    ResourceType.DRL);

            // Checked after each file, so the first file that leaves builder errors stops the load
            // and is named in the exception.
            KnowledgeBuilderErrors errors = kbuilder.getErrors();
            if (errors.size() > 0)
            {
                for (KnowledgeBuilderError error : errors)
                {
                    logger.error(error);
                }

                throw new PolicyManagerException(
                        String.format(
                                "Could not parse %s. Make sure the file exists, is readable, and is on the classpath",
                                clusterManagerRulesDir + File.separator
                                        + rulesFile));
            }
        }

        KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase(config);
        // Packages compiled from all the files are added together, so the session sees every rule
        // at once.
        kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());

        return kbase;
    }

    /**
     * Inserts a fact into the stream rules engine, and optionally causes all
     * matching rules to fire.
     * 
     * @param streamID The stream to insert the fact into
     * @param fact The object to insert
     * @param fireAllRules Indicates if a session.fireAllRules() method should
     *            be called after inserting the fact.
     * @throws ClusterPolicyManagerException if the stream is unknown
     */
    public synchronized void insertFact(NotificationStreamID streamID,
            Object fact, boolean fireAllRules) throws ClusterPolicyManagerException
    {
        // The method is synchronized, so concurrent callers insert and fire one at a time. An ID
        // never registered through addStream throws here instead of inserting.
        WorkingMemoryEntryPoint stream = entryPoints.get(streamID);

        if (stream == null)
            throw new ClusterPolicyManagerException(String.format(
                    "Attempted to insert a fact into an unknown stream '%s'",
                    streamID.toString()));

        logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        stream.insert(fact);
        // With fireAllRules false, matches stay pending until a later call passes true or the
        // session is fired through getStatefulKnowledgeSession.
        if (fireAllRules)
            session.fireAllRules();
        logger.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
    }

    /**
     * Passes straight to the session, so the name must match a global the rules declare.
     */
    public void setGlobal(String name, Object obj)
    {
        session.setGlobal(name, obj);
    }

    /**
     * String form of the shared map, including the three fact counters.
     */
    public String dumpStatistics()
    {
        return rulesStats.toString();
    }

    /**
     * 
     * @see org.drools.event.rule.WorkingMemoryEventListener#objectInserted(org.drools.event.rule.ObjectInsertedEvent)
     */
    public void objectInserted(ObjectInsertedEvent event)
    {
        // The session calls this for every insertion into working memory, including insertions
        // made by rule consequences during fireAllRules, so the count covers more than insertFact
        // calls.
        rulesStats.increment(INSERTED);
    }

    /**
     * 
     * @see org.drools.event.rule.WorkingMemoryEventListener#objectRetracted(org.drools.event.rule.ObjectRetractedEvent)
     */
    public void objectRetracted(ObjectRetractedEvent event)
    {
        // Counts retractions, whether made through the session directly or by rules as they fire.
        rulesStats.increment(RETRACTED);
    }

    /**
     * 
     * @see org.drools.event.rule.WorkingMemoryEventListener#objectUpdated(org.drools.event.rule.ObjectUpdatedEvent)
     */
    public void objectUpdated(ObjectUpdatedEvent event)
    {
        // Counts updates to facts already in working memory.
        rulesStats.increment(UPDATED);
    }

    public StatisticsMap getRulesStats()
    {
        return rulesStats;
    }

    /**
     * get DRL files from the rules directory.
     */

    private String[] getRulesFileList(String clusterManagerRulesDir)
            throws PolicyManagerException
    {
        // Returns bare .drl names, which readKnowledgeBase joins to this directory before reading
        // them.
        File rulesBaseDir = new File(clusterManagerRulesDir);
        if (!rulesBaseDir.exists())
        {
            throw new PolicyManagerException(String.format(
                    "The directory %s does not exist.  Cannot load rules.",
                    clusterManagerRulesDir));
        }

        if (!rulesBaseDir.isDirectory())
        {
            throw new PolicyManagerException(
                    String.format(
                            "The file %s exists but is not a directory.  Cannot load rules.",
                            clusterManagerRulesDir));
        }

        String[] rulesSourceFileList = rulesBaseDir.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                // Case-sensitive suffix test: rules.drl is kept, while rules.DRL and rules.drl.old
                // are skipped.
                if (name.endsWith(".drl"))
                {
                    return true;
                }
                else
                    return false;
            }
        });

        // A directory without any .drl file stops startup, since no rules could be compiled.
        if (rulesSourceFileList.length == 0)
        {
            throw new PolicyManagerException(String.format(
                    "No rules source files (*.drl) were found in directory %s.  Cannot load rules.",
                    clusterManagerRulesDir));
        }

        return rulesSourceFileList;
    }

    /**
     * Halts the working memory session and disposes the session.
     */
    public void halt()
    {
        // The null check makes a second halt a no-op. halt stops any rule firing in progress, then
        // dispose releases the session's resources.
        if (session != null)
        {
            logger.info("Halting the working memory session...");
            session.halt();

            session.dispose();
            session = null;
        }
    }
}
