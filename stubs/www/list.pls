[playlist]
File1=http://localhost:8077/episode2.wav
Title1=Second episode
File2=http://localhost:8077/remote.wav
NumberOfEntries=2
Version=2
