/*
 * Runs the dependency processor once outside the scheduling engine. It reads a JSON file, loads
 * its workflow instances into an in-memory store and registers that store in a Spring context,
 * which then builds the processor. It then builds a task context from the same JSON and prints the
 * processor's task type, its parallel flag and the result of either execute or checkComplete.
 */
package com.rallavex.tse.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.tasks.dependent.DependentTaskProcessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the scheduling engine's part: wires the processor with Spring, runs it once on a JSON input and prints the result.
 * Usage: DependentTaskExample &lt;input.json&gt; (fields in README).
 */
public class DependentTaskExample {

	public static void main(String[] args) throws IOException {
		// args[0] must name the input file, which is read whole as UTF-8.
		JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));

		TaskProcessInstanceService taskProcessInstanceService = new TaskProcessInstanceService();
		// The input must carry an "instances" array, and every element becomes a workflow instance
		// that the processor can later query.
		input.getJSONArray("instances").toJavaList(TaskProcessInstance.class).forEach(taskProcessInstanceService::add);

		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// The store is registered before scan and refresh, so beans created during refresh can
			// receive this prefilled instance.
			context.getBeanFactory().registerSingleton("taskProcessInstanceService", taskProcessInstanceService);
			context.scan("com.rallavex.tse.tasks.dependent");
			context.refresh();
			DependentTaskProcessor processor = context.getBean(DependentTaskProcessor.class);

			TaskInstance taskInstance = new TaskInstance();
			// When "startTime" is absent, the run counts as starting now.
			taskInstance.setStartTime(Optional.ofNullable(input.getDate("startTime")).orElseGet(Date::new));
			TaskExecutionContext ctx = new TaskExecutionContext();
			ctx.setTaskInstance(taskInstance);
			ctx.setTaskData(input.getJSONObject("taskData").toJSONString());
			// "systemDatetime" becomes "system.datetime", the date against which date placeholders
			// in taskData are resolved.
			ctx.setSystemParams(Collections.singletonMap("system.datetime", input.getDate("systemDatetime")));

			// A true "callback" flag simulates the engine's later poll through checkComplete, and
			// anything else runs the first execute.
			ExecutionResult result = input.getBooleanValue("callback") ? processor.checkComplete(ctx) : processor.execute(ctx);
			System.out.println("supportTaskType: " + processor.supportTaskType());
			System.out.println("parallel: " + processor.parallel(ctx));
			System.out.println("result: " + result);
		}
	}
}
