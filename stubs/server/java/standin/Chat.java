/*
 * Stand-in for the service's support chat API (../shared/notes/server.md §7): every request under
 * "/chat/" comes here. An empty hook for now (every answer is 404); the chat is written later in
 * this file, with its own state.
 */
package standin;

import java.util.Map;

final class Chat {
    private Chat() {
    }

    /** path = what follows "/chat/" (e.g. "api/sync.php"); params = query and text parts; files = uploaded parts. Null = 404. */
    static StandInServer.Reply handle(String path, Map<String, String> params, Map<String, StandInServer.Upload> files) {
        return null;
    }

    /** Called by StandInServer.reset(). */
    static void reset() {
    }
}
