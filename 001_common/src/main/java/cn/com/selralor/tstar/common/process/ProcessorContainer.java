/*
 * Holds a list of BaseHandle processors that is set and read as a whole.
 */
package cn.com.selralor.tstar.common.process;

import java.util.List;

public class ProcessorContainer {

  private List<BaseHandle> processorList;

  public List<BaseHandle> getProcessorList() {
    return processorList;
  }

  public void setProcessorList(List<BaseHandle> processorList) {
    this.processorList = processorList;
  }

}
