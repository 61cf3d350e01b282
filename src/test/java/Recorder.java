/** The game's MIDlet, noting each sound it plays; the tone itself still goes to the phone. */
public class Recorder extends Empire
{
	public StringBuffer sounds = new StringBuffer();

	public void playBuildSound()
	{
		sounds.append("build ");
		super.playBuildSound();
	}

	public void playMineSound()
	{
		sounds.append("mine ");
		super.playMineSound();
	}

	public void playFightSound()
	{
		sounds.append("fight ");
		super.playFightSound();
	}

	public void playDestroySound()
	{
		sounds.append("destroy ");
		super.playDestroySound();
	}

	public void playSuccessSound()
	{
		sounds.append("success ");
		super.playSuccessSound();
	}
}
