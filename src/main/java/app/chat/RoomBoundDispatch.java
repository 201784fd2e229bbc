package app.chat;

import java.util.Map;

import m6.l_2;
import m6.m_2;

/**
 * At run time an event must pass two checks: the dispatcher's generation is unchanged since
 * dispatch, and the current binding still names the same room and generation.
 */
public final class RoomBoundDispatch {
    public final RoomEventDispatcher dispatcher;
    public final l6.a_2 current;

    public RoomBoundDispatch(RoomEventDispatcher dispatcher, l6.a_2 current) {
        l_2.f(dispatcher, "dispatcher");
        l_2.f(current, "current");

        this.dispatcher = dispatcher;
        this.current = current;
    }

    public static final l6.a_2 accessCurrent(RoomBoundDispatch dispatch) {
        return dispatch.current;
    }

    /**
     * The action travels as the dispatcher's payload, so a null action is dropped without being
     * queued or reported.
     */
    public final void dispatchForRoom(final String roomId, final long generation, final l6.l_2 action, final Map payload) {
        l_2.f(roomId, "roomId");
        l_2.f(payload, "payload");

        // Delivers the payload only while the current binding still matches this room and generation.
        class BoundPayloadAction extends m_2 implements l6.l_2 {
            public BoundPayloadAction() {
                super(1);
            }

            public final void deliverIfBound(l6.l_2 bound) {
                l_2.f(bound, "bound");
                // The binding is read when the task runs, not when it was queued. A room switch in
                // between drops the payload.
                RoomBinding binding = (RoomBinding) RoomBoundDispatch.accessCurrent(RoomBoundDispatch.this).invoke();
                if (l_2.a(binding.getRoomId(), roomId) && binding.getGeneration() == generation) {
                    bound.invoke(payload);
                }
            }

            @Override
            public final Object invoke(Object boundAction) {
                deliverIfBound((l6.l_2) boundAction);
                return Y5.u_2.a;
            }
        }

        this.dispatcher.dispatch(action, new BoundPayloadAction());
    }

    /**
     * roomId may be null; hashCode treats it as 0.
     */
    public static final class RoomBinding {
        public final String roomId;
        public final long generation;

        public RoomBinding(String roomId, long generation) {
            this.roomId = roomId;
            this.generation = generation;
        }

        public final long getGeneration() {
            return this.generation;
        }

        public final String getRoomId() {
            return this.roomId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RoomBinding)) return false;
            RoomBinding that = (RoomBinding) other;
            if (!l_2.a(this.roomId, that.roomId)) return false;
            if (this.generation != that.generation) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result;
            String roomId = this.roomId;
            if (roomId == null) {
                result = 0;
            } else {
                result = roomId.hashCode();
            }
            return result * 31 + Long.hashCode(this.generation);
        }

        @Override
        public String toString() {
            return "RoomBinding(roomId=" + this.roomId + ", generation=" + this.generation + ")";
        }
    }
}
