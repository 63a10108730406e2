package lt.galterio.questionsandsolutions;

public interface FragmentCallback {
	public void onTaskDone(); //fragment callback function call
}
