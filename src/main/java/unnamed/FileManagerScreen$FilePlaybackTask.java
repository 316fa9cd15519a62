package unnamed;

public class FileManagerScreen$FilePlaybackTask extends Thread {
    private boolean ratiosComputed;
    private boolean longerThanEstimate;
    private int stepFactor;
    private int rateFactor;
    private int elapsedSteps;
    private final FileManagerScreen screen;

    public FileManagerScreen$FilePlaybackTask(FileManagerScreen screen) {
        this.screen = screen;
        ratiosComputed = false;
        longerThanEstimate = false;
        stepFactor = 0;
        rateFactor = 0;
        elapsedSteps = 0;
    }

    /**
     * Derives the scale between elapsed seconds and the progress popup.
     */
    private boolean computePlaybackRatios()
    {
        if (this.screen.savedPosition > this.screen.progressHost.getProgressPopup().getNextSelectableIndex())
        {
            this.longerThanEstimate = true;
        }

        if (this.longerThanEstimate)
            this.stepFactor = (this.screen.savedPosition * 10 / this.screen.progressHost.getProgressPopup().getNextSelectableIndex());
        else
            this.rateFactor = (this.screen.progressHost.getProgressPopup().getNextSelectableIndex() * 10 / this.screen.savedPosition);

        return true;
    }

    private void updatePlaybackProgress()
    {
        if (this.screen.progressHost.getProgressPopup() == null)
            return;

        if (this.elapsedSteps == this.screen.savedPosition)
        {
            this.screen.progressHost.getProgressPopup().onCompleted();
        }
        else
        {
            if (!this.longerThanEstimate)
            {
                int value = this.elapsedSteps * this.rateFactor / 10;
                this.screen.progressHost.getProgressPopup().mirrorX(value);
            }
            else
            {
                int value = this.elapsedSteps * 10 / this.stepFactor;
                this.screen.progressHost.getProgressPopup().mirrorX(value);
            }
        }
    }

    public void run()
    {
        try
        {
            while (this.screen.isPlayingFlag)
            {
                if (!this.ratiosComputed)
                    this.ratiosComputed = this.computePlaybackRatios();

                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e)
                {
                    ErrorHandler.logThrowable(e, "FileManagerScreen.FilePlaybackTask.run()");
                }

                this.elapsedSteps++;
                this.updatePlaybackProgress();
            }
        }
        catch (OutOfMemoryError e)
        {
            AppController.logOutOfMemory(e, "FilePlaybackTask");
        }
        catch (Throwable e)
        {
            ErrorHandler.logThrowable(e, "FileManagerScreen.FilePlaybackTask.run()");
        }
    }
}
