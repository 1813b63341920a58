package com.soltavex.tungsten.cluster.manager.fsm;

import com.soltavex.tungsten.cluster.manager.fsm.event.InitializedEvent;
import com.soltavex.tungsten.cluster.manager.fsm.event.NotificationEvent;
import com.soltavex.tungsten.cluster.manager.fsm.event.ReconfiguringEvent;
import com.soltavex.tungsten.cluster.manager.fsm.event.StartEvent;
import com.soltavex.tungsten.commons.patterns.event.EventDispatcher;
import com.soltavex.tungsten.commons.patterns.event.EventListener;
import com.soltavex.tungsten.commons.patterns.fsm.Action;
import com.soltavex.tungsten.commons.patterns.fsm.Entity;
import com.soltavex.tungsten.commons.patterns.fsm.EntityAdapter;
import com.soltavex.tungsten.commons.patterns.fsm.Event;
import com.soltavex.tungsten.commons.patterns.fsm.EventTypeGuard;
import com.soltavex.tungsten.commons.patterns.fsm.FiniteStateException;
import com.soltavex.tungsten.commons.patterns.fsm.Guard;
import com.soltavex.tungsten.commons.patterns.fsm.State;
import com.soltavex.tungsten.commons.patterns.fsm.StateChangeListener;
import com.soltavex.tungsten.commons.patterns.fsm.StateMachine;
import com.soltavex.tungsten.commons.patterns.fsm.StateTransitionMap;
import com.soltavex.tungsten.commons.patterns.fsm.StateType;
import com.soltavex.tungsten.commons.patterns.fsm.Transition;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionFailureException;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionNotFoundException;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionRollbackException;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;

import org.apache.log4j.Logger;

/**
 * The ClusterFSM is a Finite State Machine for the cluster. Events are queued
 * through an event dispatcher and applied to the state machine.
 */
public class ClusterFSM implements EventListener, StateChangeListener
{
    /**
     * Static, so it is not part of any per-instance state.
     */
    private static Logger         logger = Logger.getLogger(ClusterFSM.class);
    private StateMachine          stateMachine            = null;
    private EventDispatcher       eventDispatcher         = new EventDispatcher();
    /**
     * Starts at START, so stateChanged logs only once the machine reports a state other than
     * START.
     */
    private ClusterState          lastState               = ClusterState.START;

    // Constructor - intentionally empty
    public ClusterFSM()
    {}

    /**
     * Initialize the state machine and start the event dispatcher
     * 
     * @throws ClusterPolicyManagerException
     */
    public void startup() throws ClusterPolicyManagerException
    {

        // Create an empty transition map
        StateTransitionMap map = new StateTransitionMap();

        // Does nothing. It serves as the action of the single START to INITIALIZING transition and
        // is also passed to the ONLINE state.
        Action anyAction = new Action()
        {
            public void doAction(Event message, Entity entity,
                    Transition transition, int actionType)
                    throws TransitionRollbackException,
                    TransitionFailureException
            {

            }
        };

        // Create states
        State sStart = new State(ClusterState.START, StateType.START);
        State sInitializing = new State(ClusterState.INITIALIZING,
                StateType.ACTIVE);
        State sOnline = new State(ClusterState.ONLINE, StateType.ACTIVE, null,
                anyAction, null);
        State sOffline = new State(ClusterState.OFFLINE, StateType.ACTIVE);
        State sReconfiguring = new State(ClusterState.RECONFIGURING,
                StateType.ACTIVE);
        State sEstablishingQuorum = new State(ClusterState.ESTABLISHING_QUORUM,
                StateType.ACTIVE);
        State sFailingOver = new State(ClusterState.FAILING_OVER,
                StateType.ACTIVE);
        State sFailingBack = new State(ClusterState.FAILING_BACK,
                StateType.ACTIVE);
        State sEnd = new State(ClusterState.END, StateType.END);

        // State guards
        Guard startupGuard = new EventTypeGuard(StartEvent.class);
        Guard initializeGuard = new EventTypeGuard(InitializedEvent.class);
        Guard reconfigureGuard = new EventTypeGuard(ReconfiguringEvent.class);
        Guard notificationGuard = new EventTypeGuard(NotificationEvent.class);

        // Any failure while building the map aborts startup before stateMachine is assigned.
        // getStateEnum() would then throw NullPointerException.
        try
        {
            // Register the states in the state machine
            map.addState(sStart);
            map.addState(sEnd);
            map.addState(sInitializing);
            map.addState(sOnline);
            map.addState(sOffline);
            map.addState(sReconfiguring);
            map.addState(sFailingOver);
            map.addState(sFailingBack);
            // Only one transition is registered below: a StartEvent moves START to INITIALIZING.
            // Events of other types find no transition from either state.
            map.addState(sEstablishingQuorum);

            // Add Transitions
            map.addTransition(new Transition(startupGuard, sStart, anyAction,
                    sInitializing));

            // Make sure the states and transitions work
            map.build();

        }
        catch (FiniteStateException fse)
        {
            // Wraps the failure so callers of startup() see a single exception type.
            throw new ClusterPolicyManagerException(
                    String
                            .format(
                                    "Interrupted while initializing the state machine.\nError=%s",
                                    fse.getLocalizedMessage()));
        }

        // FSM Entity Adapter for carrying runtime data across transitions
        Entity fsmAdapter = new EntityAdapter(null);

        // Instantiate the FSM
        stateMachine = new StateMachine(map, fsmAdapter);

        // Enable forward chain support. This is needed to trigger events
        // successively.
        stateMachine.setForwardChainEnabled(true);

        // Set our state change listener
        stateMachine.addListener(this);

        // Start event delivery thread
        start();
    }

    /**
     * Start the event dispatching thread.
     * 
     * @throws ClusterPolicyManagerException
     */
    private void start() throws ClusterPolicyManagerException
    {
        // Order matters. The listener is added before the dispatcher starts and before StartEvent
        // is queued, so the first event reaches onEvent. Any exception here, including an
        // interrupt during await, surfaces as ClusterPolicyManagerException.
        try
        {
            // Add self as event listener
            eventDispatcher.addListener(this);

            // Start the event dispatching thread
            eventDispatcher.start();

            // Send a STARTUP message to get a state transition going...
            eventDispatcher.putEvent(new StartEvent());

            // Make sure the thread starts before leaving the method
            eventDispatcher.await();

        }
        catch (Exception e)
        {
            throw new ClusterPolicyManagerException(
                    "Exception while posting the start event, reason="
                            + e.getLocalizedMessage());
        }
    }

    /**
     * Receives events from the Event Dispatcher, including state transition
     * messages.
     * 
     * @param event An Event to be propagated within the state machine.
     * 
     * @throws ClusterPolicyManagerException
     */
    public void onEvent(Event event) throws ClusterPolicyManagerException
    {
        // The event must not be null; getClass() would throw before the try block.
        logger.debug("ClusterFSMEvent: " + event.getClass().getSimpleName());
        // These three types are caught before FiniteStateException because they are its
        // subclasses. Java rejects the reverse order.
        try
        {
            // Apply the event.
            stateMachine.applyEvent(event);
            logger.debug("Applied event: " + event.getClass().getSimpleName());
        }
        catch (TransitionNotFoundException tnfe)
        {
            // handleTransitionIssue either exits the process or rethrows; it never returns
            // normally.
            handleTransitionIssue(event, tnfe);
        }
        catch (TransitionRollbackException trbe)
        {
            handleTransitionIssue(event, trbe);
        }
        catch (TransitionFailureException tfe)
        {
            handleTransitionIssue(event, tfe);
        }
        catch (FiniteStateException fse)
        {
            // If an exception passes this far, it's probably not recoverable.
            String msg = String.format(
                    "[FINITE STATE MACHINE EXCEPTION ENCOUNTERED, REASON=%s]",
                    fse.getLocalizedMessage());

            // Other state-machine errors are rethrown without exiting, whatever the current state.
            throw new ClusterPolicyManagerException(msg);
        }
    }

    /**
     * stateChanged only streamlines the logging of a cluster state change.
     */
    public void stateChanged(Entity entity, State oldState, State newState)
    {
        // Compares the machine's current state rather than newState, and only by enum value.
        // Repeated notifications for the same state are not logged. Moves between two states that
        // both map to UNKNOWN are not logged either.
        if (getStateEnum() != lastState)
        {
            logger.info(String.format(
                    "ClusterFSM is now in state '%s'", stateMachine.getState()
                            .toString()));
            lastState = getStateEnum();
        }
    }

    /**
     * This method handles the following exceptions thrown by a state machine:
     * <p>
     * 
     * <ul>
     * <li>TransitionNotFoundException</li>
     * <li>TransitionFailureException</li>
     * <li>TransitionRollbackException</li>
     * <li>Logs error messages, and wraps the exception in a
     * ClusterPolicyManagerException.
     * </ul>
     * 
     * @param event
     * @param exception
     * @throws ClusterPolicyManagerException
     */
    private void handleTransitionIssue(Event event, FiniteStateException exception)
            throws ClusterPolicyManagerException
    {

        // Used unchanged for any other FiniteStateException subclass.
        String msg = exception.getLocalizedMessage();

        if (exception instanceof TransitionRollbackException)
        {
            TransitionRollbackException rollbackException = (TransitionRollbackException) exception;
            msg = String.format("[STATE TRANSITION [%s] WAS ROLLED BACK]\n%s",
                    rollbackException.getTransition().getName(), rollbackException
                            .getLocalizedMessage());
            // If we were initializing and we failed, we need to exit our server
            ClusterState outputState = getStateEnum(rollbackException
                    .getTransition().getOutput().toString());
            // Checks the transition's target state. A rolled-back move into INITIALIZING ends the
            // JVM with status 1, and the throw below is never reached.
            if (outputState == ClusterState.INITIALIZING)
            {
                logger.fatal(msg);
                logger.fatal(String.format("%s will now exit...", ClusterFSM.class
                        .getSimpleName()));
                System.exit(1);
            }
        }
        else if (exception instanceof TransitionFailureException)
        {
            TransitionFailureException transitionFailure = (TransitionFailureException) exception;
            msg = String.format("[STATE TRANSITION [%s] FAILED]\n%s",
                    transitionFailure.getTransition().getName(),
                    transitionFailure.getLocalizedMessage());
            // If we were initializing and we failed, we need to exit our server
            ClusterState outputState = getStateEnum(transitionFailure
                    .getTransition().getOutput().toString());
            // Same rule as for rollback: a failed move into INITIALIZING exits with status 1.
            if (outputState == ClusterState.INITIALIZING)
            {
                logger.fatal(msg);
                logger.fatal(String.format("%s will now exit...", ClusterFSM.class
                        .getSimpleName()));
                System.exit(1);
            }
        }
        else if (exception instanceof TransitionNotFoundException)
        {
            TransitionNotFoundException transitionNotFound = (TransitionNotFoundException) exception;
            msg = String.format("[STATE TRANSITION FROM STATE [%s] FAILED]\n%s",
                    transitionNotFound.getState(), transitionNotFound
                            .getLocalizedMessage());
            // If we were initializing and we failed, we need to exit our server
            ClusterState inputState = getStateEnum(transitionNotFound
                    .getState().toString());
            // No transition exists here, so the current state is checked instead. Any unmatched
            // event while in INITIALIZING exits with status 1.
            if (inputState == ClusterState.INITIALIZING)
            {
                logger.fatal(msg);
                logger.fatal(String.format("%s will now exit...", ClusterFSM.class
                        .getSimpleName()));
                System.exit(1);
            }

        }

        // Reached for every case that did not exit above.
        throw new ClusterPolicyManagerException(msg);

    }

    /**
     * Retrieve the state machine enumerated state value.
     * 
     * @return The current state of the machine as a ClusterState value.
     */
    public ClusterState getStateEnum()
    {
        // Relies on the State's toString() matching a ClusterState constant name exactly. Anything
        // else yields UNKNOWN.
        return getStateEnum(stateMachine.getState().toString());
    }

    /**
     * Translate a string label of a ClusterState enum, returning the enum
     * itself.
     * 
     * @param state
     * @return The matching ClusterState, or UNKNOWN if there is none
     */
    public ClusterState getStateEnum(String state)
    {
        try
        {
            // Matching is case-sensitive: "ONLINE" maps to ONLINE, but "online" throws
            // IllegalArgumentException. A null label throws NullPointerException. Both are caught
            // below.
            return Enum.valueOf(ClusterState.class, state);
        }
        catch (Exception e)
        {
            return ClusterState.UNKNOWN;
        }
    }

    /**
     * Get the state of the state machine.
     * 
     * @return Object representing the state of the state machine
     */
    public ClusterState getState()
    {
        // Same result as getStateEnum().
        return getStateEnum(stateMachine.getState().toString());
    }
    
}
