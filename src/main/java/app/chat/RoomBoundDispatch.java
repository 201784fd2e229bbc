/*
 * Wraps a room action so it reaches its payload only after two checks. RoomEventDispatcher drops
 * the task if its generation advanced since queueing. The local action then compares the current
 * RoomBinding, read from the current supplier when the task runs, with the room id and generation
 * given at dispatch time. RoomBinding is the value these checks compare.
 */
package app.chat;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RoomBoundDispatch {
    public final RoomEventDispatcher dispatcher;
    public final Function0 current;

    public RoomBoundDispatch(RoomEventDispatcher dispatcher, Function0 current) {
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(current, "current");

        this.dispatcher = dispatcher;
        this.current = current;
    }

    /**
     * The action is passed to dispatch as its payload and the wrapper as its action, so the
     * dispatcher later calls the wrapper with the action. A null action makes dispatch return
     * without queueing anything.
     */
    public final void dispatchForRoom(final String roomId, final long generation, final Function1 action, final Map payload) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(payload, "payload");

        // Delivers the payload only while the current binding still matches this room and generation.
        class BoundPayloadAction extends Lambda<Unit> implements Function1<Object, Unit> {
            public BoundPayloadAction() {
                super(1);
            }

            public final void deliverIfBound(Function1 bound) {
                Intrinsics.checkNotNullParameter(bound, "bound");
                // The binding is read when the executor runs the task, not when it was queued, so
                // a room switch in between drops the payload. For example, dispatching for room r
                // at generation 2 and then binding r at generation 3 delivers nothing.
                RoomBinding binding = (RoomBinding) current.invoke();
                if (Intrinsics.areEqual(binding.getRoomId(), roomId) && binding.getGeneration() == generation) {
                    bound.invoke(payload);
                }
            }

            @Override
            public final Unit invoke(Object boundAction) {
                deliverIfBound((Function1) boundAction);
                return Unit.INSTANCE;
            }
        }

        this.dispatcher.dispatch(action, new BoundPayloadAction());
    }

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
            if (!Intrinsics.areEqual(this.roomId, that.roomId)) return false;
            if (this.generation != that.generation) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Bindings are equal when room id and generation match. The hash is the room id's
            // hash, or 0 when it is null, times 31 plus the generation's Long hash.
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
