/*
 * Plain holder for a task's name, url, progress counts and running and complete flags.
 */
package cn.velvevik.lib;

public class TaskInfo {
    public int progress, total;
    public String name, url;
    public boolean running, complete;
}
