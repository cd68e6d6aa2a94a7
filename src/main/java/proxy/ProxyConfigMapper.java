/*
 * Copies a HostHolder into an EventTask protobuf message. The id is set first, then each entry
 * becomes a ProgressTask carrying its data's name, its state, type and id, and is appended in the
 * order the entries are iterated. Each setter call is preceded by d() on the same builder, and
 * that pattern is repeated for every field.
 */
package proxy;

import com.google.crypto.tink.shaded.protobuf.u_2;

import java.nio.charset.Charset;
import java.util.Iterator;

import model.BatchResultTask;
import model.EntryType;
import model.EventTask;
import model.HostHolder;
import model.PresentCallScreenRequest;
import model.ProgressTask;

public abstract class ProxyConfigMapper {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        Charset.forName("UTF-8");
    }

    public static EventTask toProto(HostHolder source) {
        u_2 builder = EventTask.newBuilder();
        int id = source.getId();
        builder.d();
        EventTask.setId((EventTask) builder.b, id);
        // An empty entry list gives a message with only the id set.
        Iterator iterator = source.getEntries().iterator();
        while (iterator.hasNext()) {
            BatchResultTask keyHostCard = (BatchResultTask) iterator.next();
            u_2 entryBuilder = ProgressTask.newBuilder();
            String name = keyHostCard.getData().getName();
            entryBuilder.d();
            ProgressTask.setName((ProgressTask) entryBuilder.b, name);
            PresentCallScreenRequest state = keyHostCard.getState();
            entryBuilder.d();
            ProgressTask.setState((ProgressTask) entryBuilder.b, state);
            EntryType type = keyHostCard.getType();
            entryBuilder.d();
            ProgressTask.setType((ProgressTask) entryBuilder.b, type);
            int entryId = keyHostCard.getId();
            entryBuilder.d();
            ProgressTask.setId((ProgressTask) entryBuilder.b, entryId);
            // Each entry is built in full before it is added to the parent message.
            ProgressTask entry = (ProgressTask) entryBuilder.a();
            builder.d();
            EventTask.addEntry((EventTask) builder.b, entry);
        }
        return (EventTask) builder.a();
    }
}
