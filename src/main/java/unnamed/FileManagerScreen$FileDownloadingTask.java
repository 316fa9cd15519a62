package unnamed;

public class FileManagerScreen$FileDownloadingTask extends Thread {
    private boolean ratiosComputed;
    private boolean longerThanEstimate;
    private int stepFactor;
    private int rateFactor;
    private int elapsedSteps;
    private final FileManagerScreen screen;

    public FileManagerScreen$FileDownloadingTask(FileManagerScreen screen) {
        this.screen = screen;
        ratiosComputed = false;
        longerThanEstimate = false;
        stepFactor = 0;
        rateFactor = 0;
        elapsedSteps = 0;
    }

    /**
     * Splits the expected download into 8 KB chunks and derives the scale
     * between chunks and the progress popup.
     */
    private boolean computeDownloadRatios()
    {
        this.screen.chunkCount = (int)(this.screen.bytesExpected / 8192L);
        if (this.screen.chunkCount == 0 || this.screen.chunkCount % 8192 != 0)
            this.screen.chunkCount++;

        if (this.screen.chunkCount > this.screen.progressHost.getProgressPopup().getNextSelectableIndex())
        {
            this.longerThanEstimate = true;
        }

        if (this.longerThanEstimate)
            this.stepFactor = (this.screen.chunkCount * 10 / this.screen.progressHost.getProgressPopup().getNextSelectableIndex());
        else
            this.rateFactor = (this.screen.progressHost.getProgressPopup().getNextSelectableIndex() * 10 / this.screen.chunkCount);

        return true;
    }

    private void updateProgress()
    {
        if (this.screen.progressHost.getProgressPopup() == null)
            return;

        if (this.elapsedSteps == this.screen.chunkCount)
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
            while (FileManagerScreen.downloadActive)
            {
                if (!this.ratiosComputed)
                    this.ratiosComputed = this.computeDownloadRatios();

                // wait until the next chunk has arrived
                try
                {
                    synchronized (this.screen.downloadThread)
                    {
                        this.screen.downloadThread.wait();
                    }
                }
                catch (InterruptedException e)
                {
                    ErrorHandler.logThrowable(e, "FileManagerScreen.FileDownloadingTask.run()");
                }

                this.elapsedSteps++;
                this.updateProgress();
            }
        }
        catch (OutOfMemoryError e)
        {
            AppController.logOutOfMemory(e, "FileDownloadingTask");
        }
        catch (Throwable e)
        {
            ErrorHandler.logThrowable(e, "FileManagerScreen.FileDownloadingTask.run()");
        }
    }
}
