/*
 * Maps a Request2 to a Task2; ThreadedTaskFactory implements it.
 */
package app.dispatch2;

import requests.Request2;
import tasks.Task2;

public interface TaskFactory {
	Task2 createTask(Request2 request);
}
