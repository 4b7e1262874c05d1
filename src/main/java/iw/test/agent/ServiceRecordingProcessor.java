/*
 * Wraps each service call in the invoke chain and, for services that record_ selects, records a
 * start event before the rest of the chain runs and a success or error event after it. A service
 * listed in record_.recordedStubs is recorded plainly, while one for which
 * record_.findRecordingParent returns a parent is recorded as a stub event tagged with that
 * parent. While a recorded call is in flight, record_.stubParents maps the service name to its
 * record id; the entry is removed once the end event has been written.
 */
package iw.test.agent;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.ServerException;
import com.wm.util.text.UUID;

import java.util.Iterator;

public final class ServiceRecordingProcessor
        implements InvokeChainProcessor {

    /**
     * Fixed by the constructor to one constant, so it carries no per-instance data and only drives
     * equals and hashCode.
     */
    private int identity;

    public ServiceRecordingProcessor(int id) {

        // The passed id is ignored; every instance shares the same identity
        identity = 300293403;
    }

    /**
     * Equality rests on identity alone, so any two instances compare equal and hash alike; a set
     * that deduplicates by equals holds at most one of them.
     */
    @Override
    public final boolean equals(final Object object) {
        boolean result = false;
        if (object instanceof ServiceRecordingProcessor) {
            result = identity == ((ServiceRecordingProcessor) object).identity;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return identity;
    }

    @Override
    public final void process(final Iterator processors, final BaseService service, final IData inputs,
            final ServiceStatus status) throws ServerException {

        // Start recording, if this service is on list of recorded
        // services
        String serviceName = service.getNSName().toString();
        String parentService = null;
        boolean isStub = false;
        boolean isRecording = false;
        // A service in recordedStubs is recorded without the stub flag, and findRecordingParent is
        // then never consulted. Only a non-null parent marks the events as stub events.
        if (record_.recordedStubs.containsKey(serviceName)) {
            isRecording = true;
        } else {
            parentService = record_.findRecordingParent(serviceName);
            if (parentService != null) {
                isRecording = true;
                isStub = true;
            }
        }
        // Stays null for services that are not recorded; every later use of it is guarded by
        // isRecording.
        String recordId = null;
        if (isRecording) {
            // One dash-free id per call is shared by the start event and the matching end event,
            // so the two can be paired; it is also published in stubParents under the service
            // name.
            recordId = UUID.generate();
            recordId = recordId.replace("-", "");
            record_.stubParents.put(serviceName, recordId);
            record_.recordServiceEvent(service, "start", recordId, inputs, null, isStub,
                    parentService);
        }

        // The same iterator is passed on, so the next processor advances through the remaining
        // chain and the rest of the call runs inside this call.
        if (processors.hasNext()) {
            try {
                final InvokeChainProcessor processor = (InvokeChainProcessor) processors.next();
                processor.process(processors, service, inputs, status);

                // Reached only if the rest of the chain returned normally, so a success event is
                // never written after an error event for the same record id.
                if (isRecording) {
                    record_.recordServiceEvent(service, "success", recordId, inputs, null, isStub,
                            parentService);
                    record_.stubParents.remove(serviceName);
                }

            } catch (ServerException e) {
                if (isRecording) {
                    record_.recordServiceEvent(service, "error", recordId, inputs, e, isStub, parentService);
                    record_.stubParents.remove(serviceName);
                }
                // Rethrown unchanged after the error event, so callers see the same failure as if
                // no recording took place.
                throw e;
            } catch (RuntimeException e) {
                if (isRecording) {
                    record_.recordServiceEvent(service, "error", recordId, inputs, e, isStub, parentService);
                    record_.stubParents.remove(serviceName);
                }
                throw e;
            }
        }
    }
}
